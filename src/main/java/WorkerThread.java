public final class WorkerThread implements Runnable {

    public boolean running = false;

    public final void run() {
        while (true) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            if (Game.pendingLoad >= 0) {
                Game.loadPending(Game.pendingLoad);
                // The request is cleared only after loading finishes, so each request is loaded
                // once.
                Game.pendingLoad = -1;
            }
            // Polls about every 5 ms.
            try { Thread.sleep(5L); } catch (Exception e) {}
        }
    }
}
