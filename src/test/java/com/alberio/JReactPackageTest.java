/*
 * Checks the names by which JS reaches each module and view manager, in list order, so renaming or
 * reordering what JReactPackage returns fails here.
 */
package com.alberio;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class JReactPackageTest {

    @Test
    public void handsTheHostEveryModuleAndTheViewManagerUnderTheirJsNames() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        JReactPackage reactPackage = new JReactPackage();

        List<String> modules = reactPackage.createNativeModules(context).stream()
                .map(NativeModule::getName).collect(Collectors.toList());
        List<String> viewManagers = reactPackage.createViewManagers(context).stream()
                .map(ViewManager::getName).collect(Collectors.toList());

        // JWebView appears in both lists because the module that answers intercepted requests
        // takes the view manager's name.
        assertEquals(List.of("AppSignatureModule", "JDNS", "JProxy", "JKeyEvent", "JWebView"), modules);
        assertEquals(List.of("JWebView"), viewManagers);
    }
}
