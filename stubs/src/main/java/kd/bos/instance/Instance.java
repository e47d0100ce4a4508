// Stand-in for the host platform: this process's instance id (the seed's context "instance", or "local").
package kd.bos.instance;

import kd.bos.standin.Store;

public class Instance {
    public static String getInstanceId() {
        return Store.get().instanceId();
    }
}
