// Stand-in for the VoIP core library (JavaVoipCommonCodebaseItf), not the real engine.
package JavaVoipCommonCodebaseItf;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The one process-wide lock the application holds around shared state. Reentrant: the thread
 * holding it may take it again, and must release it as often as it took it.
 */
public class CLock {
    private static final CLock instance = new CLock();

    private final ReentrantLock lock = new ReentrantLock();

    public static CLock getInstance() {
        return instance;
    }

    public void myLock() {
        lock.lock();
    }

    public void myUnlock() {
        lock.unlock();
    }
}
