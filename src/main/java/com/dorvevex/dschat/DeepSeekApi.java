package com.dorvevex.dschat;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/** Calls to the DeepSeek API made from the native screens. */
final class DeepSeekApi {
    static final String BASE = "https://api.deepseek.com";

    private DeepSeekApi() {}

    /**
     * Asks the balance endpoint with the key. Gives null when it answers 200, else the message the
     * key screen shows: a refused key (401), another status, or no connection.
     */
    static String validateApiKey(String key) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(BASE + "/user/balance").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Authorization", "Bearer " + key);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status == 200) return null;
            if (status == 401) return "API Key 无效，请检查后重试";
            return "验证失败（HTTP " + status + "），请稍后重试";
        } catch (IOException e) {
            return "无法连接 DeepSeek，请检查网络后重试";
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
