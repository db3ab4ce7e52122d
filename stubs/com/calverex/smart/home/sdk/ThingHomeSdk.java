// Stand-in for the com.calverex.smart SDK, written from this project's calls alone (README: stand-ins).
// Behind it one in-memory cloud per process (accounts, homes, devices, timers, logs) and the devices
// themselves; every call answers through its callback at once (a multi-mode activation once the main
// thread is next idle), and what can't be done answers the error callback with a code and a message.
package com.calverex.smart.home.sdk;

import android.os.Handler;
import android.os.Looper;
import com.calverex.smart.android.ble.api.BleConfigType;
import com.calverex.smart.android.ble.api.ScanType;
import com.calverex.smart.android.device.builder.ThingTimerBuilder;
import com.calverex.smart.android.device.enums.TimerDeviceTypeEnum;
import com.calverex.smart.android.user.api.ILoginCallback;
import com.calverex.smart.android.user.api.ILogoutCallback;
import com.calverex.smart.android.user.api.IRegisterCallback;
import com.calverex.smart.android.user.api.IResetPasswordCallback;
import com.calverex.smart.android.user.bean.User;
import com.calverex.smart.home.sdk.bean.ConfigProductInfoBean;
import com.calverex.smart.home.sdk.bean.HomeBean;
import com.calverex.smart.home.sdk.builder.ActivatorBuilder;
import com.calverex.smart.home.sdk.callback.IThingGetHomeListCallback;
import com.calverex.smart.home.sdk.callback.IThingHomeResultCallback;
import com.calverex.smart.sdk.api.IDevListener;
import com.calverex.smart.sdk.api.IMultiModeActivatorListener;
import com.calverex.smart.sdk.api.IResultCallback;
import com.calverex.smart.sdk.api.IThingActivator;
import com.calverex.smart.sdk.api.IThingActivatorGetToken;
import com.calverex.smart.sdk.api.IThingDataCallback;
import com.calverex.smart.sdk.api.IThingDevice;
import com.calverex.smart.sdk.api.IThingExtensionLogManager;
import com.calverex.smart.sdk.api.IThingSmartActivatorListener;
import com.calverex.smart.sdk.bean.ActivatorModelBean;
import com.calverex.smart.sdk.bean.DeviceBean;
import com.calverex.smart.sdk.bean.MultiModeActivatorBean;
import com.calverex.smart.sdk.bean.TagEvent;
import com.calverex.smart.sdk.bean.TimerTask;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ThingHomeSdk {
    static final String OPERATE_LOG_API = "tuya.m.smart.operate.all.log";
    /** The one product that the stand-in devices are. */
    static final String PRODUCT_ID = "plug01";
    static final String PRODUCT_NAME = "Smart Plug";

    private static final SecureRandom RANDOM = new SecureRandom();
    private static long nextId = 1;
    private static String user;
    private static final Map<String, String> passwords = new HashMap<>();
    private static final Map<String, String> mailedCodes = new HashMap<>();
    private static final Map<String, List<HomeBean>> homes = new HashMap<>();
    private static final Map<String, DeviceBean> devices = new HashMap<>();
    private static final Map<String, Map<String, List<TimerTask.Timer>>> timers = new HashMap<>();
    private static final Map<String, List<TagEvent>> logs = new HashMap<>();
    private static final Map<String, Long> tokens = new HashMap<>();
    private static final List<Device> instances = new ArrayList<>();
    private static final Activators activators = new Activators();

    private ThingHomeSdk() {}

    private static long newId() { return nextId++; }

    public static Users getUserInstance() { return new Users(); }

    public static Homes getHomeManagerInstance() { return new Homes(); }

    public static Home newHomeInstance(long homeId) { return new Home(homeId); }

    public static Data getDataInstance() { return new Data(); }

    public static IThingDevice newDeviceInstance(String devId) { return new Device(devId); }

    public static Timers getTimerInstance() { return new Timers(); }

    public static Activators getActivatorInstance() { return activators; }

    public static Activators getActivator() { return activators; }

    public static BleOperator getBleOperator() { return new BleOperator(); }

    public static LogCenter getIThingLogCenter() { return new LogCenter(); }

    public static Requests getRequestInstance() { return new Requests(); }

    private static HomeBean home(long homeId) {
        for (HomeBean h : homes.getOrDefault(user, List.of())) if (h.homeId == homeId) return h;
        return null;
    }

    public static class Users {
        /**
         * In this stub the six-digit code is only printed to standard output and kept in memory
         * for registerWithUserName or resetEmailPassword, and region, countryCode and type are
         * ignored, while the real SDK has its cloud mail the code to the user.
         */
        public void sendVerifyCodeWithUserName(String userName, String region, String countryCode, int type, IResultCallback cb) {
            String code = String.format("%06d", RANDOM.nextInt(1_000_000));
            mailedCodes.put(userName, code);
            System.out.println("Mail to " + userName + ": your validation code is " + code);
            cb.onSuccess();
        }

        public void registerWithUserName(String userName, String region, String countryCode, String code, String password, IRegisterCallback cb) {
            if (passwords.containsKey(userName)) { cb.onError("USER_EXISTS", "An account with this name exists"); return; }
            if (code == null || !code.equals(mailedCodes.get(userName))) { cb.onError("CODE_INVALID", "Wrong validation code"); return; }
            mailedCodes.remove(userName);
            passwords.put(userName, password);
            homes.put(userName, new ArrayList<>());
            cb.onSuccess(logIn(userName));
        }

        public void loginWithEmail(String countryCode, String email, String password, ILoginCallback cb) {
            if (password == null || !password.equals(passwords.get(email))) { cb.onError("USER_PASSWD_WRONG", "Wrong user name or password"); return; }
            cb.onSuccess(logIn(email));
        }

        public void resetEmailPassword(String countryCode, String email, String code, String newPassword, IResetPasswordCallback cb) {
            if (!passwords.containsKey(email)) { cb.onError("USER_NOT_FOUND", "No account with this name"); return; }
            if (code == null || !code.equals(mailedCodes.get(email))) { cb.onError("CODE_INVALID", "Wrong validation code"); return; }
            mailedCodes.remove(email);
            passwords.put(email, newPassword);
            cb.onSuccess();
        }

        public void cancelAccount(IResultCallback cb) {
            if (user == null) { cb.onError("NOT_LOGGED_IN", "No account is logged in"); return; }
            passwords.remove(user);
            homes.remove(user);
            user = null;
            cb.onSuccess();
        }

        public void logout(ILogoutCallback cb) {
            user = null;
            cb.onSuccess();
        }

        public boolean isLogin() { return user != null; }

        private static User logIn(String name) {
            user = name;
            User u = new User();
            u.username = name;
            return u;
        }
    }

    public static class Homes {
        public void queryHomeList(IThingGetHomeListCallback cb) {
            if (user == null) { cb.onError("NOT_LOGGED_IN", "No account is logged in"); return; }
            cb.onSuccess(new ArrayList<>(homes.get(user)));
        }

        public void createHome(String name, double lon, double lat, String geoName, List<String> rooms, IThingHomeResultCallback cb) {
            if (user == null) { cb.onError("NOT_LOGGED_IN", "No account is logged in"); return; }
            HomeBean h = new HomeBean();
            h.homeId = newId();
            h.name = name;
            for (String roomName : rooms) {
                HomeBean.RoomBean room = new HomeBean.RoomBean();
                room.roomId = newId();
                room.name = roomName;
                h.rooms.add(room);
            }
            homes.get(user).add(h);
            cb.onSuccess(h);
        }
    }

    public static class Home {
        private final long homeId;

        Home(long homeId) { this.homeId = homeId; }

        public void getHomeDetail(IThingHomeResultCallback cb) {
            HomeBean h = home(homeId);
            if (h == null) cb.onError("HOME_NOT_FOUND", "No home " + homeId + " for this account");
            else cb.onSuccess(h);
        }
    }

    public static class Data {
        /** The cloud's own bean: later changes show in it. */
        public DeviceBean getDeviceBean(String devId) { return devices.get(devId); }
    }

    static class Device implements IThingDevice {
        private final String devId;
        private IDevListener listener;

        Device(String devId) {
            this.devId = devId;
            instances.add(this);
        }

        public void registerDevListener(IDevListener l) { listener = l; }

        public void unRegisterDevListener() { listener = null; }

        public void onDestroy() { instances.remove(this); }

        public void publishDps(String dps, IResultCallback cb) {
            DeviceBean bean = known(cb);
            if (bean == null) return;
            Map<String, Object> changed = new LinkedHashMap<>();
            try {
                JSONObject json = new JSONObject(dps);
                for (String key : (Iterable<String>) json::keys) changed.put(key, json.get(key));
            } catch (JSONException e) {
                cb.onError("DPS_INVALID", e.getMessage());
                return;
            }
            bean.dps.putAll(changed);
            logs.computeIfAbsent(devId, k -> new ArrayList<>()).add(0, new TagEvent(changed, user, System.currentTimeMillis()));
            cb.onSuccess();
            tell(l -> l.onDpUpdate(devId, dps));
        }

        public void renameDevice(String name, IResultCallback cb) {
            DeviceBean bean = known(cb);
            if (bean == null) return;
            bean.name = name;
            cb.onSuccess();
            tell(l -> l.onDevInfoUpdate(devId));
        }

        public void removeDevice(IResultCallback cb) {
            DeviceBean bean = known(cb);
            if (bean == null) return;
            devices.remove(devId);
            for (List<HomeBean> list : homes.values()) for (HomeBean h : list) h.deviceList.remove(bean);
            cb.onSuccess();
            tell(l -> l.onRemoved(devId));
        }

        private DeviceBean known(IResultCallback cb) {
            DeviceBean bean = devices.get(devId);
            if (bean == null) cb.onError("DEVICE_NOT_FOUND", "No device " + devId);
            return bean;
        }

        /** Tells every listener registered for this device id, through any instance. */
        private void tell(Consumer<IDevListener> event) {
            for (Device d : new ArrayList<>(instances)) if (d.devId.equals(devId) && d.listener != null) event.accept(d.listener);
        }
    }

    public static class Timers {
        public void getTimerList(String taskName, String devId, TimerDeviceTypeEnum type, IThingDataCallback<TimerTask> cb) {
            if (!devices.containsKey(devId)) { cb.onError("DEVICE_NOT_FOUND", "No device " + devId); return; }
            List<TimerTask.Timer> list = timers.getOrDefault(devId, Map.of()).get(taskName);
            TimerTask task = new TimerTask();
            task.timerList = list == null ? new ArrayList<>() : new ArrayList<>(list);
            if (list != null) {
                task.timerTaskStatus = new TimerTask.Status();
                task.timerTaskStatus.timerName = taskName;
            }
            cb.onSuccess(task);
        }

        public void addTimer(ThingTimerBuilder b, IResultCallback cb) {
            if (!devices.containsKey(b.devId)) { cb.onError("DEVICE_NOT_FOUND", "No device " + b.devId); return; }
            TimerTask.Timer t = new TimerTask.Timer();
            t.timerId = String.valueOf(newId());
            if (!fill(t, b, cb)) return;
            timers.computeIfAbsent(b.devId, k -> new HashMap<>()).computeIfAbsent(b.taskName, k -> new ArrayList<>()).add(t);
            cb.onSuccess();
        }

        public void updateTimer(ThingTimerBuilder b, IResultCallback cb) {
            TimerTask.Timer t = find(b.devId, String.valueOf(b.timerId));
            if (t == null) { cb.onError("TIMER_NOT_FOUND", "No timer " + b.timerId + " on device " + b.devId); return; }
            if (fill(t, b, cb)) cb.onSuccess();
        }

        public void removeTimers(List<String> ids, String devId, IResultCallback cb) {
            for (String id : ids) {
                if (find(devId, id) == null) { cb.onError("TIMER_NOT_FOUND", "No timer " + id + " on device " + devId); return; }
            }
            for (List<TimerTask.Timer> list : timers.get(devId).values()) list.removeIf(t -> ids.contains(t.timerId));
            cb.onSuccess();
        }

        private static TimerTask.Timer find(String devId, String timerId) {
            for (List<TimerTask.Timer> list : timers.getOrDefault(devId, Map.of()).values()) {
                for (TimerTask.Timer t : list) if (t.timerId.equals(timerId)) return t;
            }
            return null;
        }

        private static boolean fill(TimerTask.Timer t, ThingTimerBuilder b, IResultCallback cb) {
            try {
                JSONObject actions = new JSONObject(b.actions);
                t.time = actions.getString("time");
                t.value = actions.getJSONObject("dps").toString();
            } catch (JSONException | NullPointerException e) {
                cb.onError("ACTIONS_INVALID", "The timer's actions are not a JSON object with time and dps");
                return false;
            }
            t.remark = b.aliasName;
            t.loops = b.loops;
            t.status = b.status;
            t.isAppPush = b.appPush;
            return true;
        }
    }

    public static class Activators {
        private Pairing gateway;

        public void getActivatorToken(long homeId, IThingActivatorGetToken cb) {
            if (home(homeId) == null) { cb.onFailure("HOME_NOT_FOUND", "No home " + homeId + " for this account"); return; }
            String token = Long.toHexString(RANDOM.nextLong());
            tokens.put(token, homeId);
            cb.onSuccess(token);
        }

        public IThingActivator newActivator(ActivatorBuilder b) { return new Pairing(b); }

        public IThingActivator newMultiActivator(ActivatorBuilder b) { return new Pairing(b); }

        public Pairing newGwActivator() { return gateway = new Pairing(null); }

        public Pairing newMultiModeActivator() { return new Pairing(null); }

        public void stopActivator() { if (gateway != null) gateway.stop(); }

        public void getActivatorDeviceInfo(String productId, String uuid, String mac, IThingDataCallback<ConfigProductInfoBean> cb) {
            // Only the one built-in product is known here, and uuid and mac are ignored, while the
            // real lookup asks the cloud about whichever product the scanned device reports.
            if (!PRODUCT_ID.equals(productId)) { cb.onError("PRODUCT_NOT_FOUND", "No product " + productId); return; }
            ConfigProductInfoBean info = new ConfigProductInfoBean();
            info.name = PRODUCT_NAME;
            cb.onSuccess(info);
        }
    }

    /** One pairing; a stopped one pairs nothing. */
    public static class Pairing implements IThingActivator {
        private static final String FAILED = "Pairing failed: it needs a token, a Wi-Fi name and a home";
        private final ActivatorBuilder builder;
        private boolean stopped;

        Pairing(ActivatorBuilder builder) { this.builder = builder; }

        public void start() {
            IThingSmartActivatorListener l = builder.listener;
            l.onStep("device_find", builder.ssid);
            DeviceBean bean = pair(builder.token, builder.ssid);
            if (bean == null) l.onError("PAIRING_FAILED", FAILED);
            else l.onActiveSuccess(bean);
        }

        public void startActivator(ActivatorModelBean b, IThingSmartActivatorListener l) {
            l.onStep("device_find", b.ssid);
            DeviceBean bean = pair(b.token, b.ssid);
            if (bean == null) l.onFailure(1004, FAILED, null);
            else l.onSuccess(bean);
        }

        /** Pairing over Bluetooth takes a while: it ends after the caller's current work, unless stopped first. */
        public void startActivator(MultiModeActivatorBean b, IMultiModeActivatorListener l) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (stopped) return;
                DeviceBean bean = pair(b.token, b.ssid);
                if (bean == null) l.onFailure(1004, FAILED, null);
                else l.onSuccess(bean);
            });
        }

        public void stop() { stopped = true; }

        public void onDestroy() { stopped = true; }

        /** Adds a new device to the token's home, else the logged-in account's first home. */
        private DeviceBean pair(String token, String ssid) {
            // Here pairing reaches no device: any non-empty token and Wi-Fi name yield a new
            // device, and the Wi-Fi password is never checked, while a real pairing succeeds only
            // when a device joins that network.
            if (stopped || token == null || token.isEmpty() || ssid == null || ssid.isEmpty()) return null;
            HomeBean h = tokens.containsKey(token) ? home(tokens.get(token)) : null;
            if (h == null && user != null && !homes.get(user).isEmpty()) h = homes.get(user).get(0);
            if (h == null) return null;
            DeviceBean bean = new DeviceBean();
            bean.devId = "dev" + newId();
            bean.devKey = Long.toHexString(RANDOM.nextLong());
            bean.name = PRODUCT_NAME;
            bean.productId = PRODUCT_ID;
            devices.put(bean.devId, bean);
            h.deviceList.add(bean);
            return bean;
        }
    }

    public static class BleOperator {
        public interface LeScanResponse {
            void onResult(ScanDeviceBean bean);
        }

        /** Reports the devices in range: a Bluetooth-only sensor, then the plug, which waits for Wi-Fi setup. */
        public void startLeScan(int timeoutMillis, ScanType type, LeScanResponse response) {
            // This stub reports the same two devices on every call, at once and without waiting
            // for timeoutMillis, while a real scan reports only the devices it finds in range
            // before the timeout.
            ScanDeviceBean sensor = new ScanDeviceBean();
            sensor.configType = "CONFIG_TYPE_BLE";
            response.onResult(sensor);
            ScanDeviceBean bean = new ScanDeviceBean();
            bean.configType = BleConfigType.CONFIG_TYPE_WIFI.type;
            bean.productId = PRODUCT_ID;
            response.onResult(bean);
        }

        /** The scan ended when it reported its devices; nothing is left to stop. */
        public void stopLeScan() {}
    }

    public static class ScanDeviceBean {
        public String configType;
        public int deviceType = 1;
        /**
         * Every scanned device in this stub carries these same fixed uuid, address and mac values,
         * while real devices each report their own.
         */
        public String uuid = "stand-in-uuid-0001";
        public String address = "00:11:22:33:44:55";
        public String mac = "001122334455";
        public String productId;
    }

    /** The device's logged data-point changes, newest first, kept to the codes listed (all when none are). */
    private static List<TagEvent> logsOf(String devId, String codes) {
        List<String> keep = codes == null || codes.isBlank() ? null : Arrays.asList(codes.split("\\s*,\\s*"));
        List<TagEvent> out = new ArrayList<>();
        for (TagEvent e : logs.getOrDefault(devId, List.of())) {
            Map<String, Object> dps = new LinkedHashMap<>(e.getDps());
            if (keep != null) dps.keySet().retainAll(keep);
            if (!dps.isEmpty()) out.add(new TagEvent(dps, e.getUser(), e.getTime()));
        }
        return out;
    }

    public static class LogCenter {
        public void getTaggedEventListDesc(String devId, String productId, String codes, int page, int size,
                                           IThingExtensionLogManager.IOnLogLoadListener l) {
            if (!devices.containsKey(devId)) { l.onFail("No device " + devId); return; }
            List<TagEvent> all = logsOf(devId, codes);
            int from = Math.min(Math.max(page - 1, 0) * size, all.size());
            l.onSuccess(page, all.size(), all.subList(from, Math.min(from + size, all.size())));
        }
    }

    public static class Requests {
        public <T> void requestWithApiName(String api, String version, Map<String, Object> postData, Class<T> type, IThingDataCallback<T> cb) {
            // Only the operate-log API is answered in this stub, and version is ignored, while the
            // real request passes any API name on to the cloud.
            if (!OPERATE_LOG_API.equals(api)) { cb.onError("API_NOT_FOUND", "No API " + api); return; }
            String devId = String.valueOf(postData.get("devId"));
            if (!devices.containsKey(devId)) { cb.onError("DEVICE_NOT_FOUND", "No device " + devId); return; }
            List<TagEvent> all = logsOf(devId, (String) postData.get("dpIds"));
            int from, to;
            try {
                from = Math.max(0, Math.min(Integer.parseInt(String.valueOf(postData.get("offset"))), all.size()));
                to = Math.min(from + ((Number) postData.get("limit")).intValue(), all.size());
            } catch (NumberFormatException | ClassCastException | NullPointerException e) {
                cb.onError("PARAM_INVALID", "offset and limit must be numbers");
                return;
            }
            JSONArray entries = new JSONArray();
            try {
                for (TagEvent e : all.subList(from, to)) {
                    entries.put(new JSONObject().put("time", e.getTime()).put("user", e.getUser()).put("dps", new JSONObject(e.getDps())));
                }
                cb.onSuccess(type.cast(new JSONObject().put("total", all.size()).put("hasNext", to < all.size()).put("dps", entries).toString()));
            } catch (JSONException e) {
                cb.onError("SERVER_ERROR", e.getMessage());
            }
        }
    }
}
