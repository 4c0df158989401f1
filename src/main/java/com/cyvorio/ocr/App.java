/*
 * Prepares the process before any screen starts. It keeps the instance for static access, installs
 * the crash handler, database helper, downloader and service container, registers the main
 * module's route and sets the error text resolver. exitApp is the counterpart that releases the
 * container's services.
 */
package com.cyvorio.ocr;

import com.solsabex.framework.app.FrameworkHolder;
import com.solsabex.framework.app.activity.callback.ActivityCallback;
import com.solsabex.framework.database.DatabaseManager;
import com.solsabex.framework.download.HttpDownloader;
import com.solsabex.framework.error.ErrorManager;
import com.solsabex.framework.service.ServiceContainer;
import com.solsabex.framework.service.ServiceLocator;
import com.solsabex.framework.utils.BaseApp;
import com.cyvorio.ocr.modules.DictionaryTextProvider;
import com.cyvorio.ocr.service.CrashHandler;
import com.cyvorio.ocr.service.ErrorMessageProvider;
import com.cyvorio.ocr.service.ServiceRegistry;
import com.cyvorio.rc.commons.database.CyvorioDatabaseHelper;
import com.cyvorio.rc.commons.service.router.RouterService;
import com.cyvorio.rc.ocr.OcrConfig;

/**
 * The application: sets up the crash handler, the database, the downloader, the service container, the routes and
 * the error texts before any screen starts.
 */
public class App extends BaseApp {

    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set right after super.onCreate; before that, getInstance and getAppContext return null,
        // and both return the same object.
        instance = this;
        OcrConfig.app = this;
        CrashHandler.getInstance().init(this);
        DatabaseManager.getInstance().init(new CyvorioDatabaseHelper(this));
        FrameworkHolder.getInstance().setDownloader(new HttpDownloader());
        ServiceLocator.getInstance().setContainer(new ServiceRegistry());
        ((RouterService) getSystemService("com.cyvorio.module_manager"))
                .registerRoute("MODULE_ID_CYVORIO_MAIN", new DictionaryTextProvider());
        ErrorManager.getInstance().setErrorMessageResolver(new ErrorMessageProvider());
    }

    public static App getInstance() {
        return instance;
    }

    public static App getAppContext() {
        return instance;
    }

    public static ActivityCallback getUserInfo() {
        // Gives the same result as BaseApp.getUserInfo().
        return BaseApp.getUserInfo();
    }

    /**
     * Releases the services before the last activity finishes.
     */
    public void exitApp() {
        ServiceContainer container = ServiceLocator.getInstance().getContainer();
        // With no container set there is nothing to release, and the call does nothing.
        if (container != null) {
            container.release();
        }
    }
}
