/*
 * Launches the app from the launcher intent and checks that the intent resolves to AppActivity and
 * that App.instance() is the Application. It also checks that a Cocos2dxGLSurfaceView is the first
 * content child and that ad SDK init reaches the JS with code 0.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AppStartTest extends AppActivityTestBase {

    @Test
    public void launcherStartsAppActivityWhichInitsTheAdSdk() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.sgz.bxsg");
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
        assertSame(RuntimeEnvironment.getApplication(), App.instance());
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        // awaitResult polls for up to 5 s, as the init result arrives asynchronously.
        assertEquals(0, awaitResult("initAdSdk").getInt("code"));
    }
}
