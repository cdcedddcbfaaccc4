package com.garrilin.streannott.storage.app;

/**
 * Local data sources of the app-wide data (resellers, layout, settings, set-top boxes). They all
 * read and write the one store of SharedPreferencesHelper.
 */
public class AppDatabaseProvider {

    public static BasicResellerDataSource provideBasicResellerDataSource() {
        return new BasicResellerDataSource();
    }

    public static ApplicationLayoutDataSource provideApplicationLayoutDataSource() {
        return new ApplicationLayoutDataSource();
    }

    public static AppSettingsDataSource provideAppSettingsDataSource() {
        return new AppSettingsDataSource();
    }

    public static SettopboxDevicesDataSource provideSettoboxDevicesDataSource() {
        return new SettopboxDevicesDataSource();
    }
}
