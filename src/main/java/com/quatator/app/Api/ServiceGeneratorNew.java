/*
 * Keeps a second ApiInterface for BASE_URL, separate from ServiceGenerator's, built by
 * ServiceGenerator.build with the same timeouts, converters and main-thread callbacks.
 */
package com.quatator.app.Api;

public class ServiceGeneratorNew {

    private static ApiInterface api;

    public static synchronized ApiInterface getApi() {
        if (api == null) {
            api = ServiceGenerator.build(Const.BASE_URL);
        }
        return api;
    }
}
