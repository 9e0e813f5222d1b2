/*
 * Base class for the app's activities. Each of create, resume and pause first runs the Activity
 * superclass step, then calls MobclickAgent, then writes a debug log line when isDebug() is true.
 */
package com.zalnelix.phone.android.coupon;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.mobclick.android.MobclickAgent;

/**
 *
 * The base class for activities.
 * @see Activity
 *
 */
public abstract class BaseActivity extends Activity {
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs after super.onCreate, so the MobclickAgent hook is installed before any subclass
        // code that follows its own super.onCreate call.
        MobclickAgent.onError(this);
        
        if(isDebug()){
            Log.d(getClass().getSimpleName(),getClass().getCanonicalName()+" created.");
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        //友盟SDK
        MobclickAgent.onResume(this);
        
        if(isDebug()){
            Log.d(getClass().getSimpleName(),getClass().getCanonicalName()+" resumed.");
        }
    }
    

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the MobclickAgent.onResume call in onResume, so each resume of this activity is
        // paired with a pause.
        MobclickAgent.onPause(this);
        
        if(isDebug()){
            Log.d(getClass().getSimpleName(),getClass().getCanonicalName()+" paused.");
        }
    }
    

    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Always true here, so every lifecycle log line is written unless a subclass overrides this.
     */
    protected boolean isDebug(){
        return true;
    }
}
