/*
 * Flutter calls reach onMethodCall, which fills absent arguments with defaults and routes each
 * method name to a private handler. Handlers answer their Result directly, except the VPN consent
 * prompt, whose answer is parked in pendingVpnResult until onActivityResult delivers it. Rules are
 * one JSON array that is read and rewritten whole through loadRulesJson and saveRulesJson. The
 * engine context and the attached activity decide which calls can work, and when either is null
 * the handlers fall back to empty replies or error codes. Icons are encoded once per package into
 * a static cache shared by all instances.
 */
package com.rendanix.swarm_app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.VpnService;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves the "com.rendanix/split_tunnel" channel. It lists installed apps, keeps split-tunnel rules
 * and the mode as JSON in SharedPreferences, and starts or stops SwarmVpnService. Every change to
 * stored rules, mode or bypass list triggers a rebuild if the service is running.
 */
public final class SplitTunnelPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {

    private static final String PREFS_NAME = "split_tunnel_prefs";
    private static final String KEY_RULES = "split_tunnel_rules";
    private static final String KEY_MODE = "split_tunnel_mode";
    /**
     * onActivityResult matches this code to pick the VPN consent screen's answer out of other
     * activity results, and returns false for any other code.
     */
    private static final int VPN_REQUEST_CODE = 24601;

    private MethodChannel channel;
    private Context context;
    private Activity activity;
    /**
     * Holds the Result of a requestVpnPermission call while the system consent screen is shown,
     * and onActivityResult answers it and then clears it. Only one pending request is tracked at a
     * time.
     */
    private MethodChannel.Result pendingVpnResult;

    // Icon cache
    private static final HashMap<String, String> iconCache = new HashMap<>();

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // The application context, not the activity, is kept, so rule storage and the service
        // intents keep working while no activity is attached.
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "com.rendanix/split_tunnel");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // The null check lets a repeated detach pass. Clearing context makes later calls take
        // their null-context fallbacks.
        if (channel != null) {
            channel.setMethodCallHandler(null);
            channel = null;
        }
        context = null;
    }

    // ── ActivityAware ──────────────────────────────────────

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        // Registering as a result listener lets the VPN consent outcome reach onActivityResult.
        // Reattachment repeats this with the new binding.
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // Only the activity is dropped and context stays set, so rules and VPN start and stop
        // still work. Until reattachment, requestVpnPermission fails with NO_ACTIVITY.
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        activity = binding.getActivity();
        binding.addActivityResultListener(this);
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    // ── MethodChannel entry point ──────────────────────────

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        // A null method name is answered before the switch, because switching on a null String
        // would throw.
        if (method == null) {
            result.notImplemented();
            return;
        }
        try {
            switch (method) {
                case "getInstalledApps":
                    getInstalledApps(result);
                    break;
                case "getSimCountry":
                    getSimCountry(result);
                    break;
                case "addRule": {
                    // Missing arguments become an empty id and name, mode exclude and ruleType
                    // application. An empty appId yields the rule id "rule-".
                    String appId = call.<String>argument("appId");
                    String appName = call.<String>argument("appName");
                    String mode = call.<String>argument("mode");
                    String ruleType = call.<String>argument("ruleType");
                    addRule(
                        appId != null ? appId : "",
                        appName != null ? appName : "",
                        mode != null ? mode : "exclude",
                        ruleType != null ? ruleType : "application",
                        result
                    );
                    break;
                }
                case "removeRule": {
                    String ruleId = call.<String>argument("ruleId");
                    removeRule(ruleId != null ? ruleId : "", result);
                    break;
                }
                case "toggleRule": {
                    String ruleId = call.<String>argument("ruleId");
                    Boolean isActive = call.<Boolean>argument("isActive");
                    // A missing isActive turns the rule on.
                    toggleRule(ruleId != null ? ruleId : "", isActive != null ? isActive : true, result);
                    break;
                }
                case "getRules":
                    getRules(result);
                    break;
                case "setMode": {
                    String mode = call.<String>argument("mode");
                    // A missing mode stores "disabled".
                    setMode(mode != null ? mode : "disabled", result);
                    break;
                }
                case "requestVpnPermission":
                    requestVpnPermission(result);
                    break;
                case "startVpn": {
                    Integer socksPort = call.<Integer>argument("socksPort");
                    String socksUsername = call.<String>argument("socksUsername");
                    String socksPassword = call.<String>argument("socksPassword");
                    startVpn(
                        socksPort != null ? socksPort : 1080,
                        socksUsername != null ? socksUsername : "",
                        socksPassword != null ? socksPassword : "",
                        result
                    );
                    break;
                }
                case "stopVpn":
                    stopVpn(result);
                    break;
                case "isVpnActive":
                    // Answers from the service's static running state without reading preferences.
                    result.success(SwarmVpnService.Companion.isRunning());
                    break;
                case "setGovBypass":
                    List<String> apps = call.<List<String>>argument("apps");
                    // A missing list stores an empty JSON array, which replaces any earlier bypass
                    // entries.
                    setGovBypass(apps != null ? apps : Collections.<String>emptyList(), result);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        } catch (JSONException e) {
            // The handler interface allows no checked exceptions, so propagate unchecked
            throw new RuntimeException(e);
        }
    }

    // ── Installed Apps ─────────────────────────────────────

    private void getInstalledApps(MethodChannel.Result result) {
        // Without an engine context there is nothing to query, so an empty list is returned rather
        // than an error.
        if (context == null) {
            result.success(Collections.emptyList());
            return;
        }

        try {
            PackageManager pm = context.getPackageManager();
            // Flags 0 requests no extra metadata. The loop then drops apps that carry FLAG_SYSTEM,
            // and drops this app's own package.
            List<ApplicationInfo> packages = pm.getInstalledApplications(0);
            String selfPackage = context.getPackageName();
            List<Map<String, Object>> apps = new ArrayList<>();

            for (ApplicationInfo app : packages) {
                // Skip system apps
                if ((app.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;
                // Skip our own app
                if (app.packageName.equals(selfPackage)) continue;

                // After the first lookup, icons come from the static cache for as long as this
                // class stays loaded in the process, so a changed icon is not picked up.
                String iconBase64 = getIconBase64(pm, app);

                CharSequence label = pm.getApplicationLabel(app);
                // The label falls back to the package name, so every entry has a non-null name.
                String name = label != null ? label.toString() : null;
                if (name == null) {
                    name = app.packageName;
                }

                // The LinkedHashMap keeps the key order id, name, iconBase64 in each map sent over
                // the channel. iconBase64 is null when extraction failed.
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("id", app.packageName);
                entry.put("name", name);
                entry.put("iconBase64", iconBase64);
                apps.add(entry);
            }

            // Sort alphabetically, ignoring case
            apps.sort((a, b) -> {
                // Null names count as empty, and names are compared in lower case under
                // Locale.ROOT. So "apple" sorts before "Banana" whatever the device locale,
                // whereas a plain compareTo would put "Banana" first.
                String na = (String) a.get("name");
                String nb = (String) b.get("name");
                if (na == null) na = "";
                if (nb == null) nb = "";
                return na.toLowerCase(Locale.ROOT).compareTo(nb.toLowerCase(Locale.ROOT));
            });

            result.success(apps);
        } catch (Exception e) {
            // Any failure while listing answers GET_APPS_ERROR with the exception message, and no
            // partial list is sent.
            result.error("GET_APPS_ERROR", e.getMessage(), null);
        }
    }

    private String getIconBase64(PackageManager pm, ApplicationInfo app) {
        String pkg = app.packageName;
        // containsKey is used instead of a null check on get, so a package whose extraction failed
        // stays cached as null and is not retried.
        if (iconCache.containsKey(pkg)) {
            return iconCache.get(pkg);
        }
        String base64 = null;
        try {
            Drawable icon = pm.getApplicationIcon(app);
            Bitmap bitmap;
            // A BitmapDrawable's own bitmap is reused. Any other drawable is drawn onto a new
            // ARGB_8888 bitmap of its intrinsic size.
            if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
                bitmap = ((BitmapDrawable) icon).getBitmap();
            } else {
                // A non-positive intrinsic size, such as the -1 a drawable reports when it has no
                // size, falls back to 48 on that side.
                int w = icon.getIntrinsicWidth() > 0 ? icon.getIntrinsicWidth() : 48;
                int h = icon.getIntrinsicHeight() > 0 ? icon.getIntrinsicHeight() : 48;
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                icon.draw(canvas);
            }

            // Scale down to 48x48
            if (bitmap.getWidth() > 48 || bitmap.getHeight() > 48) {
                // Either side over 48 forces a 48x48 result, so a 96x64 icon is stretched to a
                // square. Icons no larger than 48 on both sides keep their size.
                bitmap = Bitmap.createScaledBitmap(bitmap, 48, 48, true);
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG ignores the quality argument. NO_WRAP keeps the Base64 text on one line with no
            // newlines.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] bytes = baos.toByteArray();
            base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
        } catch (Exception ignored) {
            // Icon extraction failed, leave null
        }
        // The value is stored whether or not encoding succeeded.
        iconCache.put(pkg, base64);
        return base64;
    }

    // ── SIM Country ────────────────────────────────────────

    private void getSimCountry(MethodChannel.Result result) {
        // Without a context the reply is null, the same value sent when no SIM country is known.
        if (context == null) {
            result.success(null);
            return;
        }
        try {
            Object svc = context.getSystemService(Context.TELEPHONY_SERVICE);
            // The instanceof check turns a missing telephony service into null instead of a cast
            // failure.
            TelephonyManager tm = svc instanceof TelephonyManager ? (TelephonyManager) svc : null;
            String country = tm != null ? tm.getSimCountryIso() : null;
            // An empty ISO code is reported as null, and any other code is lower-cased, so "US"
            // becomes "us".
            if (country != null && !country.isEmpty()) {
                country = country.toLowerCase(Locale.ROOT);
            } else {
                country = null;
            }
            result.success(country);
        } catch (Exception e) {
            // Errors also answer success with null, so the caller sees "no country" rather than an
            // error.
            result.success(null);
        }
    }

    // ── Rules CRUD (JSON in SharedPreferences) ─────────────

    private void addRule(String appId, String appName, String mode, String ruleType,
                        MethodChannel.Result result) throws JSONException {
        JSONArray rules = loadRulesJson();
        // The rule id depends only on the app id, so appId com.example.app gives
        // rule-com.example.app. Through this path each app therefore gets at most one rule,
        // whatever its mode or ruleType.
        String id = "rule-" + appId;

        // Check for duplicate
        for (int i = 0; i < rules.length(); i++) {
            JSONObject r = rules.getJSONObject(i);
            // A duplicate id leaves the stored rule unchanged, including its mode, and still
            // reports success.
            if (id.equals(r.optString("id"))) {
                result.success(null);
                return;
            }
        }

        JSONObject rule = new JSONObject();
        rule.put("id", id);
        rule.put("appId", appId);
        rule.put("appName", appName);
        rule.put("mode", mode);
        rule.put("ruleType", ruleType);
        rule.put("isActive", true);
        // The whole array is rewritten on every change. If the stored text could not be parsed,
        // the new rule becomes the only one saved.
        rules.put(rule);
        saveRulesJson(rules);

        // A rebuild is requested only after the new array has been handed to the preferences, and
        // only while the service reports that it is running.
        if (SwarmVpnService.Companion.isRunning() && context != null) {
            SwarmVpnService.Companion.rebuild(context);
        }

        result.success(null);
    }

    private void removeRule(String ruleId, MethodChannel.Result result) throws JSONException {
        JSONArray rules = loadRulesJson();
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject r = rules.getJSONObject(i);
            // Every rule whose id differs is kept, so an unknown or empty id leaves the list
            // unchanged but still saves it and can trigger a rebuild.
            if (!ruleId.equals(r.optString("id"))) {
                filtered.put(r);
            }
        }
        saveRulesJson(filtered);

        if (SwarmVpnService.Companion.isRunning() && context != null) {
            SwarmVpnService.Companion.rebuild(context);
        }

        result.success(null);
    }

    private void toggleRule(String ruleId, boolean isActive, MethodChannel.Result result) throws JSONException {
        JSONArray rules = loadRulesJson();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject r = rules.getJSONObject(i);
            // Only the first matching id is changed. An unknown id changes nothing, yet the array
            // is still saved.
            if (ruleId.equals(r.optString("id"))) {
                r.put("isActive", isActive);
                break;
            }
        }
        saveRulesJson(rules);

        if (SwarmVpnService.Companion.isRunning() && context != null) {
            SwarmVpnService.Companion.rebuild(context);
        }

        result.success(null);
    }

    private void getRules(MethodChannel.Result result) throws JSONException {
        JSONArray rules = loadRulesJson();
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject r = rules.getJSONObject(i);
            Map<String, Object> entry = new LinkedHashMap<>();
            // Missing fields get the same defaults that onMethodCall gives addRule's arguments, so
            // partial entries still come back with every key.
            entry.put("id", r.optString("id", ""));
            entry.put("appId", r.optString("appId", ""));
            entry.put("appName", r.optString("appName", ""));
            entry.put("mode", r.optString("mode", "exclude"));
            entry.put("ruleType", r.optString("ruleType", "application"));
            entry.put("isActive", r.optBoolean("isActive", true));
            list.add(entry);
        }
        result.success(list);
    }

    private void setMode(String mode, MethodChannel.Result result) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The mode is stored with apply(), like the rules, whereas the bypass list uses
                // commit().
                editor.putString(KEY_MODE, mode).apply();
            }
        }

        if (SwarmVpnService.Companion.isRunning() && context != null) {
            SwarmVpnService.Companion.rebuild(context);
        }

        result.success(null);
    }

    // ── VPN Control ────────────────────────────────────────

    private void requestVpnPermission(MethodChannel.Result result) {
        if (activity == null) {
            result.error("NO_ACTIVITY", "No activity attached", null);
            return;
        }
        // VpnService.prepare returns null once consent has been given, so the answer is true at
        // once. Otherwise the system consent screen opens, and the answer waits for
        // onActivityResult.
        Intent intent = VpnService.prepare(activity);
        if (intent == null) {
            result.success(true);
            return;
        }
        pendingVpnResult = result;
        activity.startActivityForResult(intent, VPN_REQUEST_CODE);
    }

    private void startVpn(int socksPort, String socksUsername, String socksPassword,
                         MethodChannel.Result result) {
        if (context == null) {
            result.error("NO_CONTEXT", "No context", null);
            return;
        }
        Intent intent = new Intent(context, SwarmVpnService.class);
        // The START action carries the SOCKS port and credentials as extras. The reply is true as
        // soon as the intent is sent, not when the tunnel is up.
        intent.setAction("com.rendanix.vpn.START");
        intent.putExtra("socks_port", socksPort);
        intent.putExtra("socks_username", socksUsername);
        intent.putExtra("socks_password", socksPassword);
        context.startService(intent);
        result.success(true);
    }

    private void stopVpn(MethodChannel.Result result) {
        if (context == null) {
            result.error("NO_CONTEXT", "No context", null);
            return;
        }
        Intent intent = new Intent(context, SwarmVpnService.class);
        // STOP is also delivered through startService, and the reply does not wait for the service
        // to shut down.
        intent.setAction("com.rendanix.vpn.STOP");
        context.startService(intent);
        result.success(true);
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == VPN_REQUEST_CODE) {
            // Only RESULT_OK counts as granted, so a dismissed screen answers false.
            boolean granted = (resultCode == Activity.RESULT_OK);
            if (pendingVpnResult != null) {
                pendingVpnResult.success(granted);
            }
            pendingVpnResult = null;
            // Returning true marks this result as handled here, even when no request was pending.
            return true;
        }
        return false;
    }

    // ── Gov Bypass Config ──────────────────────────────────

    private void setGovBypass(List<String> apps, MethodChannel.Result result) {
        // Package names are stored as a JSON array string under gov_bypass_apps, in the same
        // preferences file as the rules.
        JSONArray arr = new JSONArray();
        for (String pkg : apps) arr.put(pkg);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit() writes synchronously, so the list is on disk before the rebuild below
                // is requested.
                editor.putString("gov_bypass_apps", arr.toString()).commit();
            }
        }
        Log.i("SplitTunnel", "Gov bypass stored: " + apps.size() + " apps, VPN running=" + SwarmVpnService.Companion.isRunning());
        // Signal the VpnService to rebuild with updated bypass apps
        if (SwarmVpnService.Companion.isRunning() && context != null) {
            SwarmVpnService.Companion.rebuild(context);
        }
        result.success(null);
    }

    // ── Helpers ────────────────────────────────────────────

    private SharedPreferences getPrefs() {
        // Every storage path goes through this method. With a null context, reads act as empty and
        // writes do nothing.
        return context != null
            ? context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            : null;
    }

    private JSONArray loadRulesJson() {
        SharedPreferences prefs = getPrefs();
        String json = prefs != null ? prefs.getString(KEY_RULES, null) : null;
        // No stored value and unparsable text both yield an empty array, which the next save then
        // writes over the old text.
        if (json == null) return new JSONArray();
        try {
            return new JSONArray(json);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private void saveRulesJson(JSONArray rules) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the next loadRulesJson sees the new array.
                editor.putString(KEY_RULES, rules.toString()).apply();
            }
        }
    }
}
