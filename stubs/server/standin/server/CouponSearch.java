/*
 * Part of the stand-in for the app's coupon web service (see StandInServer): a Solr-style select
 * over the coupon records of the data folder, with the parameters CouponFacade sends.
 */
package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CouponSearch {

    private static final Pattern LOCAL_PARAMS = Pattern.compile("^\\{!([^}]*)\\}(.*)$");
    private static final double EARTH_RADIUS_KM = 6378.160187;

    private final List<JsonObject> records;

    public CouponSearch(List<JsonObject> records) {
        this.records = records;
    }

    /** Answers one select request; params holds each decoded parameter's values. */
    public JsonObject select(Map<String, List<String>> params) {
        // the minimum-should-match spec, as the engine reads it: 2, -1, 75%, 3<90% ...; else an error
        String mm = one(params, "mm");
        if (mm != null && !mm.trim().matches("((\\d+<)?-?\\d+%?\\s*)+")) {
            throw new IllegalArgumentException("invalid mm: " + mm);
        }
        List<String[]> filters = new ArrayList<String[]>(); // {tag, clause}
        for (String fq : all(params, "fq")) {
            // Each fq is split at semicolons into separate clauses in this stub, whereas Solr
            // reads every fq as one query.
            for (String clause : fq.split(";")) {
                if (clause.trim().length() > 0) {
                    filters.add(splitTag(clause.trim()));
                }
            }
        }
        Set<String> ids = null;
        if (one(params, "ids") != null) {
            ids = new HashSet<String>();
            for (String id : one(params, "ids").split(",")) {
                ids.add(id.trim());
            }
        }
        boolean dismax = "dismax".equals(one(params, "defType"));
        String q = one(params, "q");
        if (q == null || q.trim().length() == 0) {
            q = one(params, "q.alt") == null ? "*:*" : one(params, "q.alt");
            dismax = false;
        }
        final Map<JsonObject, Double> scores = new HashMap<JsonObject, Double>();
        List<JsonObject> matched = new ArrayList<JsonObject>();
        List<JsonObject> base = new ArrayList<JsonObject>(); // matches q and ids, before filters
        for (JsonObject doc : records) {
            if (ids != null && !ids.contains(text(doc, "id"))) {
                continue;
            }
            if (dismax) {
                // Scores by summing the qf weights of fields that contain the keyword as a
                // substring, where Solr's dismax scores analysed terms by relevance.
                double score = dismaxScore(doc, q, one(params, "qf"));
                if (score <= 0) {
                    continue;
                }
                if (one(params, "bf") != null) {
                    score += function(one(params, "bf"), doc);
                }
                scores.put(doc, score);
            } else if (!matches(doc, q)) {
                continue;
            }
            base.add(doc);
            if (passes(doc, filters, null)) {
                matched.add(doc);
            }
        }

        String sort = one(params, "sort");
        String distanceFunction = null;
        if (sort != null) {
            String s = sort.trim();
            int space = s.lastIndexOf(' ');
            // Only one sort clause is read, split at the last space; Solr also takes a
            // comma-separated list of them.
            final String expr = s.substring(0, space).trim();
            final boolean desc = s.substring(space + 1).trim().equalsIgnoreCase("desc");
            if (expr.startsWith("llhsin(")) {
                distanceFunction = expr;
            }
            final Map<JsonObject, Double> keys = new HashMap<JsonObject, Double>();
            for (JsonObject doc : matched) {
                keys.put(doc, function(expr, doc));
            }
            Collections.sort(matched, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    int c = Double.compare(keys.get(a), keys.get(b));
                    return desc ? -c : c;
                }
            });
        } else if (dismax) {
            Collections.sort(matched, new Comparator<JsonObject>() {
                @Override
                public int compare(JsonObject a, JsonObject b) {
                    return Double.compare(scores.get(b), scores.get(a));
                }
            });
        }

        int start = intParam(params, "start", 0);
        int rows = intParam(params, "rows", 10);
        Set<String> fl = null;
        if (one(params, "fl") != null) {
            fl = new HashSet<String>();
            // Names in fl are taken literally here, so * or score select nothing, unlike Solr's
            // wildcard and score pseudo-field.
            for (String f : one(params, "fl").split(",")) {
                fl.add(f.trim());
            }
        }
        JsonArray docs = new JsonArray();
        for (int i = start; i < matched.size() && i < start + rows; i++) {
            JsonObject doc = matched.get(i);
            JsonObject out = new JsonObject();
            for (Map.Entry<String, JsonElement> e : doc.entrySet()) {
                if (fl == null || fl.contains(e.getKey())) {
                    out.add(e.getKey(), e.getValue());
                }
            }
            if (distanceFunction != null) {
                out.addProperty("bbdtek_distance", function(distanceFunction, doc));
            }
            docs.add(out);
        }
        JsonObject response = new JsonObject();
        response.addProperty("numFound", matched.size());
        response.addProperty("start", start);
        response.add("docs", docs);
        // The reply has no responseHeader, which Solr includes unless omitHeader is set.
        JsonObject reply = new JsonObject();
        reply.add("response", response);
        if ("true".equals(one(params, "facet"))) {
            JsonObject fields = new JsonObject();
            for (String field : all(params, "facet.field")) {
                String[] tagged = splitTag(field);
                String exclude = tagged[0] == null ? null : option(tagged[0], "ex");
                fields.add(tagged[1], facet(base, filters, exclude, tagged[1],
                        intParam(params, "facet.limit", 100), intParam(params, "facet.mincount", 0)));
            }
            JsonObject counts = new JsonObject();
            counts.add("facet_fields", fields);
            reply.add("facet_counts", counts);
        }
        return reply;
    }

    /** Counts of each value of field, highest first, in Solr's flat [value, count, ...] form. */
    private JsonArray facet(List<JsonObject> base, List<String[]> filters, String excludeTag,
            String field, int limit, int mincount) {
        // Only values found in counted documents appear, while Solr with facet.mincount 0 also
        // lists the field's other values with zero.
        final Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
        for (JsonObject doc : base) {
            String value = text(doc, field);
            if (value != null && passes(doc, filters, excludeTag)) {
                Integer c = counts.get(value);
                counts.put(value, c == null ? 1 : c + 1);
            }
        }
        List<String> values = new ArrayList<String>(counts.keySet());
        Collections.sort(values, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int c = counts.get(b) - counts.get(a);
                return c != 0 ? c : a.compareTo(b);
            }
        });
        JsonArray flat = new JsonArray();
        for (String v : values) {
            // A negative facet.limit gives an empty list here, where Solr reads it as no limit.
            if (flat.size() / 2 >= limit || counts.get(v) < mincount) {
                break;
            }
            flat.add(new JsonPrimitive(v));
            flat.add(new JsonPrimitive(counts.get(v)));
        }
        return flat;
    }

    private boolean passes(JsonObject doc, List<String[]> filters, String excludeTag) {
        for (String[] f : filters) {
            if (excludeTag != null && f[0] != null && excludeTag.equals(option(f[0], "tag"))) {
                continue;
            }
            if (f[0] != null && f[0].startsWith("geofilt")) {
                if (!withinGeofilt(doc, f[0])) {
                    return false;
                }
            } else if (!matches(doc, f[1])) {
                return false;
            }
        }
        return true;
    }

    private boolean withinGeofilt(JsonObject doc, String local) {
        String coords = text(doc, option(local, "sfield"));
        if (coords == null) {
            return false;
        }
        // pt, sfield and d come only from the local params here; Solr also takes them as top-level
        // parameters.
        String[] pt = option(local, "pt").split(",");
        return distance(Double.parseDouble(pt[0]), Double.parseDouble(pt[1]), coords,
                EARTH_RADIUS_KM) <= Double.parseDouble(option(local, "d"));
    }

    /** field:value, -field:value, field:[* TO *] or *:*. */
    private boolean matches(JsonObject doc, String clause) {
        boolean negate = clause.startsWith("-");
        String c = negate ? clause.substring(1) : clause;
        boolean result;
        if ("*:*".equals(c)) {
            result = true;
        } else {
            // Only exact string equality and [* TO *] are understood, unlike Solr's query parser
            // with its ranges, wildcards and boolean operators.
            int colon = c.indexOf(':');
            String value = text(doc, c.substring(0, colon));
            String wanted = c.substring(colon + 1).trim();
            if (wanted.replace(" ", "").equals("[*TO*]")) {
                result = value != null && value.length() > 0;
            } else {
                result = wanted.equals(value);
            }
        }
        return negate != result;
    }

    /** The weight of each qf field (name^10 ...) that contains the keyword, added up. */
    private double dismaxScore(JsonObject doc, String keyword, String qf) {
        double score = 0;
        for (String part : (qf == null ? "name" : qf).trim().split("\\s+")) {
            String[] fw = part.split("\\^");
            String value = text(doc, fw[0]);
            if (value != null && value.contains(keyword.trim())) {
                score += fw.length > 1 ? Double.parseDouble(fw[1]) : 1;
            }
        }
        return score;
    }

    /** sum(...), product(...), llhsin(R,lat,lng,field), a number or a numeric field. */
    double function(String expr, JsonObject doc) {
        String e = expr.trim();
        int open = e.indexOf('(');
        if (open < 0) {
            try {
                return Double.parseDouble(e);
            } catch (NumberFormatException notANumber) {
                String v = text(doc, e);
                return v == null ? 0 : Double.parseDouble(v);
            }
        }
        String name = e.substring(0, open);
        List<String> args = splitArgs(e.substring(open + 1, e.lastIndexOf(')')));
        if ("llhsin".equals(name)) {
            String coords = text(doc, args.get(3).trim());
            return coords == null ? Double.MAX_VALUE : distance(Double.parseDouble(args.get(1)),
                    Double.parseDouble(args.get(2)), coords, Double.parseDouble(args.get(0)));
        }
        double result = "product".equals(name) ? 1 : 0;
        for (String arg : args) {
            double v = function(arg, doc);
            result = "product".equals(name) ? result * v : result + v;
        }
        return result;
    }

    private static List<String> splitArgs(String s) {
        List<String> args = new ArrayList<String>();
        int depth = 0;
        int from = 0;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '(') {
                depth++;
            } else if (ch == ')') {
                depth--;
            } else if (ch == ',' && depth == 0) {
                args.add(s.substring(from, i));
                from = i + 1;
            }
        }
        args.add(s.substring(from));
        return args;
    }

    /** Great-circle distance between a point and a "lat,lng" value, in the radius's unit. */
    static double distance(double lat, double lng, String coords, double radius) {
        String[] ll = coords.split(",");
        double lat1 = Math.toRadians(lat);
        double lat2 = Math.toRadians(Double.parseDouble(ll[0].trim()));
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(Double.parseDouble(ll[1].trim()) - lng);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * radius * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** {tag-or-local-params, rest}: "{!tag=a}x:1" gives {"tag=a", "x:1"}. */
    private static String[] splitTag(String clause) {
        Matcher m = LOCAL_PARAMS.matcher(clause);
        return m.matches() ? new String[] {m.group(1).trim(), m.group(2)} : new String[] {null, clause};
    }

    private static String option(String local, String key) {
        for (String part : local.split("\\s+")) {
            if (part.startsWith(key + "=")) {
                return part.substring(key.length() + 1);
            }
        }
        return null;
    }

    /** A field's value as text: 1 for the number 1, null when absent. */
    static String text(JsonObject doc, String field) {
        JsonElement e = doc.get(field);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
            double d = e.getAsDouble();
            return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
        }
        return e.getAsString();
    }

    private static String one(Map<String, List<String>> params, String key) {
        List<String> v = params.get(key);
        return v == null || v.isEmpty() ? null : v.get(0);
    }

    private static List<String> all(Map<String, List<String>> params, String key) {
        List<String> v = params.get(key);
        return v == null ? Collections.<String>emptyList() : v;
    }

    private static int intParam(Map<String, List<String>> params, String key, int dflt) {
        String v = one(params, key);
        return v == null ? dflt : Integer.parseInt(v.trim());
    }
}
