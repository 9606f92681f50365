package dorravik.dk.itnvision.dorravik;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Executors shared by the whole app. Disk work runs on one background thread, so writes happen
 * one at a time and in the order they were submitted.
 */
public class AppExecutors {

    private final Executor diskIO;

    public AppExecutors() {
        diskIO = Executors.newSingleThreadExecutor();
    }

    public Executor diskIO() {
        return diskIO;
    }
}
