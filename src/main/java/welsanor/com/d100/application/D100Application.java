/*
 * Sets up the app process at launch. onCreate installs error reporting, runs any pending Realm
 * data migration, resyncs channels if the time zone changed since the last run, does first-run
 * setup and installs a Picasso singleton. It then creates the SIP service and channel loader,
 * checks registration status and fetches channels. The registration response decides whether a
 * verified account is saved, with its country code looked up from the calling code, or the stored
 * account is cleared. The stored language is applied again on every configuration change.
 */
package welsanor.com.d100.application;

import startup.AppInitializer;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import welsanor.com.d100.country.picker.CountryLoadTask;
import welsanor.com.d100.country.picker.Country;

import service.ChannelLoader;
import service.SipService;

import impl.DefaultChannelLoader;
import impl.DefaultSipService;

import api.RegistrationClient;
import api.Analytics;
import api.ProfileSync;

import request.BaseRequest;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import migration.DatabaseMigrator;

import util.Defaults;
import util.PrefsHelper;
import util.AppUtils;

import reporting.ErrorReporter;

import cache.AppCache;

import model.Channel;
import account.Account;
import account.AccountStore;
import registration.VerificationState;
import session.Session;
import session.SessionStore;
import sync.ChannelSync;
import sync.ChannelRepository;
import local.LocalDb;
import remote.RemoteApi;
import config.RealmConfig;
import database.RealmFactory;
import realm.RealmInit;
import locale.LocaleHelper;
import handlers.ReportHandler;
import util.StartupState;

public class D100Application extends Application{

    /**
     * Created in onCreate just before the channel fetch whose success callback loads it; closed in
     * onTerminate.
     */
    public ChannelLoader channelLoader;
    public SipService sipService;

    @Override
    public void attachBaseContext(Context base){
        super.attachBaseContext(base);
        LocaleHelper.apply(this);
    }

    /**
     * Realm is initialised on every call. The rest runs only when the migration flag is stored as
     * true, in this order: start a channel resync, refresh the saved session if one exists,
     * migrate the data, then store the flag as false so the block does not run again until the
     * flag is set once more.
     */
    public final void migrateDatabase() {
        RealmInit.init(this);
        PrefsHelper preferences = PrefsHelper.getInstance(this);
        if (preferences.getBoolean("welsanor.com.d100.constants.D100RealmMigration.migration.happened", false)) {

            // refetch channels and programs after a Realm migration
            RemoteApi remoteApi = RemoteApi.getInstance(getApplicationContext());

            final LocalDb localDb = LocalDb.getInstance(getApplicationContext());
            ChannelSync channelSync = ChannelSync.create(remoteApi, localDb);
            channelSync.sync();

            Session session = SessionStore.load(getApplicationContext());
            if (session != null) {
                // On success the stored session is cleared and replaced by the fetched one; errors
                // and messages are ignored, so the old session stays saved.
                ProfileSync.fetch(getApplicationContext(), session.getSiteUrl(), session.getSiteId(), new ProfileSync.Callback() {
                    @Override
                    public void onSuccess(Session session) {
                        SessionStore.clear(getApplicationContext());
                        SessionStore.save(getApplicationContext(), session);
                    }

                    @Override
                    public void onError(String errorMessage) {
                    }

                    @Override
                    public void onMessage(String message) {
                    }
                });
            }

            // do Realm data migration
            DatabaseMigrator migrator =
                    DatabaseMigrator.create(RealmFactory.getInstance(this), RealmConfig.getInstance(this));
            migrator.migrate();

            // finished data migration
            preferences.putBoolean("welsanor.com.d100.constants.D100RealmMigration.migration.happened", false);
        }
    }

    /**
     * Calls query with 4 and acts on the regStatus entry of the response map. A missing key only
     * resets the SIP service, and verified saves an account built from the response. Any other
     * status clears the saved account and marks the app unverified, and only waiting also starts
     * the SIP service. Errors are ignored, leaving all state as it was.
     */
    public void startRegistrationCheck(){
        final RegistrationClient registrationClient = new RegistrationClient(
                this, "sip.example", "13134");
        registrationClient.query(4, new BaseRequest.Listener() {
            @Override
            public void onResponse(Map<String, String> data) {
                if(data.containsKey("regStatus")){
                    String status = data.get("regStatus");
                    if(status.equals("verified")){
                        VerificationState.markVerified();
                        sipService.reset();
                        final Account account = new Account();
                        account.setName(data.get("name"));
                        account.setEmail(data.get("email"));
                        account.setPhoneCallingCode(data.get("phone_callingCode"));
                        account.setPhoneNumber(data.get("phone_number"));
                        account.setImUsername(data.get("imUsername"));
                        account.setImPassword(data.get("imPassword"));
                        // The account is saved from the lookup callbacks, so it is written only
                        // after the lookup reports back. It gets the matched country code when one
                        // is found, and an empty code when only the list loads or nothing matches.
                        final CountryLoadTask loadTask = new CountryLoadTask(
                                D100Application.this,
                                account.getPhoneCallingCode(), new CountryLoadTask.CountryPickerCallback() {
                            @Override
                            public void onListLoaded(List<Country> countryList) {
                                account.setCountryCode("");
                                storeAccount(account);
                            }

                            @Override
                            public void onCountryFound(Country country) {
                                account.setCountryCode(country.getCode());
                                storeAccount(account);
                            }

                            @Override
                            public void onNotFound() {
                                account.setCountryCode("");
                                storeAccount(account);
                            }

                            @Override
                            public void onLoadFinished(boolean isSuccessful) {
                            }
                        });
                        loadTask.execute();
                    }else{
                        AccountStore.clear(D100Application.this);
                        VerificationState.markUnverified(getApplicationContext());
                        if(status.equals("waiting")){
                            // A waiting response must carry smsCount as a decimal integer;
                            // parseInt throws NumberFormatException otherwise.
                            int smsCount = Integer.parseInt(data.get("smsCount"));
                            sipService.start(smsCount);
                        }
                    }
                }else{
                    sipService.reset();
                }
            }

            @Override
            public void onError(String errorMessage) {

            }
        });
    }

    public ChannelLoader getChannelLoader(){
        return channelLoader;
    }

    public SipService getSipService() {
        return sipService;
    }

    /**
     * Clearing before saving leaves exactly one stored account, the given one.
     */
    public final void storeAccount(Account account) {
        AccountStore.clear(this);
        AccountStore.save(this, account);
    }

    public void setFirstOpen(boolean firstOpen) {
        PrefsHelper.getInstance(this).putBoolean("welsanor.com.d100.application.D100Application.first.open", firstOpen);
    }

    /**
     * A stored language equal to the default, or none stored, gives English; any other stored
     * value gives Traditional Chinese, set on the base context.
     */
    public final void applyLanguage(){
        PrefsHelper prefs = PrefsHelper.getInstance(D100Application.this);
        if(prefs.getString("welsanor.com.d100.shared.prefs.language.key", Defaults.DEFAULT_LANGUAGE)
                .equals(Defaults.DEFAULT_LANGUAGE)){
            AppUtils.setLocale(getBaseContext(), Locale.ENGLISH);
        }else{
            AppUtils.setLocale(getBaseContext(), Locale.TRADITIONAL_CHINESE);
        }
    }

    /**
     * The stored zone ID defaults to the current one, so with nothing stored there is no sync.
     * With Asia/Hong_Kong stored and the device now on Europe/London, channels are resynced. The
     * current ID is stored afterwards either way, and TimezoneChangedReceiver writes the same key,
     * so a change it already handled does not sync again here.
     */
    public final void checkTimezoneChange(){
        String lastTimezone = PrefsHelper.getInstance(this).getString("welsanor.com.d100.timezone.changed.receiver.timezone", TimeZone.getDefault().getID());
        if(!TimeZone.getDefault().getID().equals(lastTimezone)){
            // detected change, update timetable
            RemoteApi remoteApi = RemoteApi.getInstance(this);

            final LocalDb localDb = LocalDb.getInstance(this);
            ChannelSync channelSync = ChannelSync.create(remoteApi, localDb);
            channelSync.sync();
        }
        PrefsHelper.getInstance(this).putString("welsanor.com.d100.timezone.changed.receiver.timezone", TimeZone.getDefault().getID());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
        // Reapplies the stored language choice to the base context after any configuration change.
        applyLanguage();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ErrorReporter.init(this,
                new ReportHandler());

        migrateDatabase();
        checkTimezoneChange();

        final StartupState startup = new StartupState(getApplicationContext());
        // One-time setup; afterwards the first-open flag is stored as false.
        if (startup.needsSetup()) {
            startup.setup();
            setFirstOpen(false);
        }

        final Picasso.Builder builder = new Picasso.Builder(this);
        // OkHttpDownloader takes the disk cache limit in bytes, so Integer.MAX_VALUE leaves it
        // effectively unbounded. setSingletonInstance throws if a global Picasso instance already
        // exists, so it must run before anything else obtains one.
        builder.downloader(new OkHttpDownloader(this, Integer.MAX_VALUE));
        Picasso tmp = builder.build();
        tmp.setLoggingEnabled(false);
        Picasso.setSingletonInstance(tmp);

        AppCache.init(getApplicationContext());
        AppInitializer.init(this);
        // The SIP service must exist before startRegistrationCheck, since its response handler
        // calls reset or start on it.
        sipService = new DefaultSipService(this);
        startRegistrationCheck();

        channelLoader = new DefaultChannelLoader(this);

        ChannelSync channelSync = ChannelSync.create(RemoteApi.getInstance(this),
                LocalDb.getInstance(this));

        // On success the channel loader loads and a pending startup update runs; fetch errors are
        // ignored.
        channelSync.fetchChannels(false, new ChannelRepository.SyncCallback() {
            @Override
            public void onError(String errorMessage) {
            }

            @Override
            public void onChannelsLoaded(List<Channel> channels) {
                channelLoader.load();
                if(startup.needsUpdate()){
                    startup.update();
                }
            }

        });

        applyLanguage();

        Analytics.init(this, null);
    }

    @Override
    public void onTerminate() {
        // Android calls onTerminate only in emulated process environments, not on production
        // devices, so this cleanup may never run.
        super.onTerminate();
        channelLoader.close();
        sipService.stop();
    }

}
