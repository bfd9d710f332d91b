public final class WorkerThread implements Runnable {

    public boolean running = false;

    public final void run() {
        while (true) {
            Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
            int request = Game.pendingLoad;
            if (request >= 0) {
                Game.loadPending(request);
                // The request is cleared only after loading finishes, and only if no new one was
                // posted meanwhile, so each request is loaded once and none is lost.
                if (Game.pendingLoad == request) {
                    Game.pendingLoad = -1;
                }
            }
            // Polls about every 5 ms.
            try { Thread.sleep(5L); } catch (Exception e) {}
        }
    }
}
