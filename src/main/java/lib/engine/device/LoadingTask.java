package lib.engine.device;

import game.LoadingScreen;

/** Runs one loading step off the UI thread. */
public final class LoadingTask implements Runnable {
    public void run() {
        try {
            LoadingScreen.finishLoad();
        } finally {
            LoadingScreen.resetLoading();
        }
    }
}
