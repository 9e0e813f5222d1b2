package com.zalnelix.phone.android.coupon.bean;

/**
 * Every field is a String, including the publish time.
 */
public class ThreadInfo {

    public String pid; // ID
    public String pauthor; // 作者
    public String pzy; // 主营
    public String pfrom; // 提供商
    public String pstatus; // 公告状态
    public String pimg; // 公告图片
    public String ptime; // 发布时间
    public String ptitle; // 公告标题
    public String pcolor; // 公告标题颜色
    
}
