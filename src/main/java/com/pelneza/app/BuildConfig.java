package com.pelneza.app;

public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.pelneza.app";
    public static final int VERSION_CODE = 67;
    public static final String VERSION_NAME = "1.67";

    // 开发自测密钥
    public static final String ST_MOCK_KEY = "YOUR_MOCK_KEY";

    // 抖音开放平台 Client Key
    public static final String DOUYIN_CLIENT_KEY = "YOUR_DOUYIN_CLIENT_KEY";
}
