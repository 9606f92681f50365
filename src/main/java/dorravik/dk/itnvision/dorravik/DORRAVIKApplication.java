package dorravik.dk.itnvision.dorravik;

import android.app.Application;

/**
 * The application class. The manifest must name it in android:name, because the repositories
 * cast getApplication() to it. It owns the executors for the lifetime of the process.
 */
public class DORRAVIKApplication extends Application {

    private final AppExecutors appExecutors = new AppExecutors();

    public AppExecutors getAppExecutors() {
        return appExecutors;
    }
}
