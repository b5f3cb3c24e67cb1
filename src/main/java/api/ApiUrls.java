/*
 * Holds the full URLs of the bookmark sync endpoints, each formed by appending a fixed path to the
 * server's base URL.
 */
package api;

import config.ServerConfig;

/**
 * The bookmark sync API on the app's server (ServerConfig).
 */
public final class ApiUrls {
    /**
     * These are built once, when the class is first loaded, so a later change to ServerConfig's
     * base URL does not reach them. The base URL must end with a slash, because the paths start
     * without one.
     */
    public static final String LOGIN = ServerConfig.getBaseUrl() + "api/login";
    public static final String EXPORT = ServerConfig.getBaseUrl() + "api/export";
    public static final String IMPORT = ServerConfig.getBaseUrl() + "api/import";
    public static final String DELETE_FOLDER = ServerConfig.getBaseUrl() + "api/delete_folder";
    public static final String DELETE_ITEM = ServerConfig.getBaseUrl() + "api/delete_item";
    public static final String RENAME_FOLDER = ServerConfig.getBaseUrl() + "api/rename_folder";
    public static final String DELETE_ACCOUNT = ServerConfig.getBaseUrl() + "api/delete_account";
}
