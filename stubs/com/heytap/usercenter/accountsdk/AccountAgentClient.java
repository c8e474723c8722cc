// Stand-in for the old account library's AccountAgentClient (com.heytap.usercenter.accountsdk):
// holds the config the app inits the library with (null until the first init).
package com.heytap.usercenter.accountsdk;

public final class AccountAgentClient {
    private static final AccountAgentClient INSTANCE = new AccountAgentClient();

    private volatile AccountSDKConfig config;

    private AccountAgentClient() {
    }

    public static AccountAgentClient get() {
        return INSTANCE;
    }

    public AccountSDKConfig getConfig() {
        return config;
    }

    public void init(AccountSDKConfig config) {
        this.config = config;
    }
}
