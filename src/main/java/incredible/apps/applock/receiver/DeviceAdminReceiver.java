package incredible.apps.applock.receiver;

// Device admin of the uninstall protection setting; its policy is res/xml/device_admin.xml.
public class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {
}
