package incredible.apps.applock.service;

public interface IAppInterceptor {

    // Shared with OverlayService, whose stop removes this notification (see its onDestroy).
    int notificationId = 1002;

    void onStart();

    void onDestroy();

    boolean isEnabled();
}
