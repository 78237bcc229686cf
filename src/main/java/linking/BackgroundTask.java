package linking;

import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public abstract class BackgroundTask {

    public abstract Object doInBackground(Object[] params);

    // Runs doInBackground on a new worker thread with the caller's array as given.
    public Future<?> executeTask(Object... params) {
        FutureTask<Object> task = new FutureTask<>(() -> doInBackground(params));
        new Thread(task).start();
        return task;
    }
}
