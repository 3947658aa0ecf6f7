/*
 * Stand-in for the UC game SDK (a sign-in and billing service that can't be had here). It keeps
 * the registered receivers and answers each call with the event the real SDK would send: init
 * ok (1) when a ParamInfo with a game id came, else failed (2); login gives a new sid (4); pay
 * answers unpaid (8) unless a test's own call set paid (7); logout 13; exit 15. Calls that need
 * init throw AliNotInitException before it.
 */
package cn.uc.gamesdk;

import android.app.Activity;
import android.util.Log;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.OrderInfo;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class UCGameSdk {
    private static final String TAG = "UCGameSdk";
    private static final UCGameSdk SDK = new UCGameSdk();
    private final List<SDKEventReceiver> receivers = new CopyOnWriteArrayList<>();
    private boolean initialized = false;
    private boolean paid = false;

    public static UCGameSdk defaultSdk() {
        return SDK;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        if (!receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    /** Billing answers unpaid unless a test's own call sets this. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        requireActivity(activity);
        Object info = params == null ? null : params.get("gameParams");
        if (info instanceof ParamInfo && ((ParamInfo) info).getGameId() > 0) {
            ParamInfo paramInfo = (ParamInfo) info;
            Log.i(TAG, "initSdk gameId=" + paramInfo.getGameId() + " orientation=" + paramInfo.getOrientation());
            initialized = true;
            dispatch(1);
        } else {
            dispatch(2, "no game id");
        }
    }

    public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        requireReady(activity);
        dispatch(4, "sid-" + UUID.randomUUID());
    }

    public void logout(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        requireReady(activity);
        dispatch(13);
    }

    public void exit(Activity activity, SDKParams params) throws AliLackActivityException {
        requireActivity(activity);
        dispatch(15, "exit");
    }

    public void submitRoleData(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        requireReady(activity);
        Log.i(TAG, "submitRoleData " + params);
    }

    public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        requireReady(activity);
        Log.i(TAG, "pay " + params);
        OrderInfo order = new OrderInfo(UUID.randomUUID().toString(), (String) params.get("cpOrderId"),
                (String) params.get("amount"));
        dispatch(paid ? 7 : 8, order);
    }

    public void switchAccountCallback(Activity activity, SDKParams params) throws AliLackActivityException {
        requireActivity(activity);
        Log.i(TAG, "switchAccountCallback " + params);
    }

    /**
     * Sends an event to every receiver's @Subscribe(event = N) methods. The SDK's own screens
     * (an account switch from its menu, event 23) send events this way too.
     */
    public void dispatch(int event, Object... args) {
        for (SDKEventReceiver receiver : receivers) {
            for (Method method : receiver.getClass().getDeclaredMethods()) {
                Subscribe subscribe = method.getAnnotation(Subscribe.class);
                if (subscribe == null || subscribe.event() != event) {
                    continue;
                }
                try {
                    method.setAccessible(true);
                    Object[] given = new Object[method.getParameterCount()];
                    System.arraycopy(args, 0, given, 0, Math.min(args.length, given.length));
                    method.invoke(receiver, given);
                } catch (ReflectiveOperationException e) {
                    Log.e(TAG, "event " + event + " failed", e);
                }
            }
        }
    }

    private void requireReady(Activity activity) throws AliLackActivityException, AliNotInitException {
        requireActivity(activity);
        if (!initialized) {
            throw new AliNotInitException("UC SDK not initialised");
        }
    }

    private static void requireActivity(Activity activity) throws AliLackActivityException {
        if (activity == null) {
            throw new AliLackActivityException("no activity");
        }
    }
}
