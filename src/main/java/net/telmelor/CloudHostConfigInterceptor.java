/*
 * Makes sure the dynamic host configuration is fetched once before intercepted requests are sent.
 * The first request that needs it claims the shared requesting flag and calls
 * HostConfigManager.fetchHostConfig on its own thread. Concurrent requests register a one-shot
 * RefreshListener and block on a latch until notified or until 20 seconds pass. All state is
 * static, so every instance shares one fetch, its result and its waiter list. After a successful
 * fetch, later requests skip the wait; after a failed one, the next request that needs a host
 * starts a new fetch.
 */
package net.telmelor;

import com.oplus.modularkit.request.HostConfigManager;
import com.oplus.modularkit.request.netrequest.annotation.NoDynamicHost;
import com.oplus.modularkit.request.utils.AnnotationUtils;

import com.oplus.cardigitalkey.utils.Logger2;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 首次请求时获取Host配置，并发的其他请求等待获取结果后继续
 *
 * @see NoDynamicHost 注解标记的接口，无需进行判断
 */
public class CloudHostConfigInterceptor extends BaseInterceptor {

    /**
     * Callback to waiting threads with the fetch result; each listener here is added for a single
     * wait.
     */
    public interface RefreshListener {
        void onRefresh(boolean successful);
    }

    /**
     * A copy-on-write list lets a listener remove itself while notifyRefreshListeners is
     * iterating, without a ConcurrentModificationException.
     */
    private static List<RefreshListener> refreshListeners = new CopyOnWriteArrayList<>();

    /**
     * True only while a fetch is running; compareAndSet in intercept lets exactly one thread start
     * it.
     */
    private static volatile AtomicBoolean requesting = new AtomicBoolean(false);

    /**
     * Result of the most recent fetch; once true, needsDynamicHost returns false for every
     * request.
     */
    private static volatile AtomicBoolean hostConfigSuccess = new AtomicBoolean(false);

    /**
     * Blocks the calling thread until the running fetch reports or 20 seconds pass, whichever
     * comes first.
     */
    private void awaitHostConfig() {
        try {
            Logger2.debug("CloudHostConfigInterceptor", Thread.currentThread() + " prepare to wait");
            final CountDownLatch countDownLatch = new CountDownLatch(1);
            RefreshListener listener = new RefreshListener() {
                @Override
                public void onRefresh(boolean successful) {
                    Logger2.debug("CloudHostConfigInterceptor",
                            Thread.currentThread() + " other request, in callback to countdown:" + successful);
                    // Removing itself keeps the list down to threads that are still waiting.
                    refreshListeners.remove(this);
                    countDownLatch.countDown();
                }
            };
            refreshListeners.add(listener);
            // The listener is added before this check: if the fetch ended just before the add, the
            // check returns at once instead of waiting out the timeout.
            if (!requesting.get()) {
                refreshListeners.remove(listener);
                return;
            }
            // The boolean result is ignored, so a timeout falls through just like a notification.
            countDownLatch.await(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * 是否需要动态Host配置
     *
     * @param request
     * @return
     */
    private boolean needsDynamicHost(Request request) {
        // Once a fetch has succeeded, no request waits again; the annotation lookup is skipped
        // too.
        if (hostConfigSuccess.get()) {
            Logger2.debug("CloudHostConfigInterceptor", Thread.currentThread() + "not intercept, isGetHostConfigSuccess:"
                    + hostConfigSuccess.get());
            return false;
        }
        NoDynamicHost noDynamicHost = AnnotationUtils.getAnnotation(request, NoDynamicHost.class);
        // 如果注解存在，则该请求将不拦截
        return noDynamicHost == null;
    }

    private void notifyRefreshListeners(boolean newValue) {
        // A listener exception is logged rather than thrown, so the fetching request still
        // proceeds.
        try {
            for (RefreshListener refreshListener : refreshListeners) {
                refreshListener.onRefresh(newValue);
            }
        } catch (Throwable e) {
            Logger2.error("CloudHostConfigInterceptor", Thread.currentThread() + " triggerRefreshListener "
                    + "exception " + e.getMessage());
        }
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        if (!shouldIntercept(request)) {
            Logger2.info("CloudHostConfigInterceptor", "no need intercept");
            return chain.proceed(request);
        }

        if (!needsDynamicHost(request)) {
            Logger2.debug("CloudHostConfigInterceptor", Thread.currentThread() + "not intercept, "
                    + "no need dynamic host");
            return chain.proceed(request);
        }

        //多个接口并发请求时，只有一个去获取Host配置
        if (requesting.compareAndSet(false, true)) {
            Logger2.debug("CloudHostConfigInterceptor", Thread.currentThread()
                    + ", isGetHostConfigRequesting:" + requesting.get());
            // Runs synchronously on the first request's thread; the other requests are parked in
            // awaitHostConfig meanwhile.
            boolean isSuccess = HostConfigManager.fetchHostConfig();
            // Cleared before listeners are notified, so a thread that registers after this point
            // sees false and returns without waiting.
            requesting.set(false);
            hostConfigSuccess.set(isSuccess);
            Logger2.debug("CloudHostConfigInterceptor", Thread.currentThread()
                    + ", isGetHostConfigSuccess:" + hostConfigSuccess.get());
            notifyRefreshListeners(hostConfigSuccess.get());
            return chain.proceed(request);
        } else {
            awaitHostConfig(); // 进入等待
            Logger2.debug("CloudHostConfigInterceptor", Thread.currentThread()
                    + " other request, after await, wait size:" + refreshListeners.size()
                    + ", isGetHostConfigSuccess:" + hostConfigSuccess.get());
            // Both branches proceed with the same request; the result only changes the log
            // message.
            if (hostConfigSuccess.get()) {
                Logger2.debug("CloudHostConfigInterceptor", Thread.currentThread()
                        + ", other request retry same request");
            } else {
                Logger2.debug("CloudHostConfigInterceptor", Thread.currentThread()
                        + ", other request get host config failed, not retry");
            }
            return chain.proceed(request);
        }
    }
}
