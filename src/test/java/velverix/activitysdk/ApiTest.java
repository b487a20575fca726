package velverix.activitysdk;

import static org.junit.Assert.*;

import org.junit.Test;

import velverix.SdkTestBase;

public class ApiTest extends SdkTestBase {

    @Test
    public void startRegistersDeviceAndUploadsMetadata() {
        Api api = startRegistered();
        System.out.println(server.log);
        System.out.println(server.devices);
        assertFalse(pref("deviceServerUserId").isEmpty());
    }
}
