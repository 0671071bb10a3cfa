/*
 * Holds app-wide state in package-private fields that activities read and write directly, without
 * synchronization. getInstance returns one shared instance.
 */
package com.drarenor.bitbaycash;

import java.util.List;

public class Singleton {
    String jti, token;

    List<String> minSellList, maxSellList, balanceList, voucherCurrencyList, languageNameList, languageCodeList;

    String userId, voucherID, voucherAmount, voucherCurrency, voucherCode, voucherCreatedAt, voucherExpirationDate, voucherQRCode;

    String dictCode, dictDistributor, dictCreatedAt, dictExpirationDate, dictMerchantMID;

    String merchantMID, infoHowTo, infoMerchantDetails;

    // Base addresses (scheme, host and port) of the token/balance service and the voucher service.
    String voucherHubUrl = System.getProperty("voucherhub.url", "https://api.voucherhub.example");
    String voucherServiceUrl = System.getProperty("voucherservice.url", "https://api.voucher-service.example");

    private Singleton() {

    }

    /**
     * INSTANCE is created the first time getInstance touches this holder class, and JVM class
     * initialization runs only once.
     */
    private static class SingletonHolder {
        private static final Singleton INSTANCE = new Singleton();
    }

    public static Singleton getInstance() {
        return SingletonHolder.INSTANCE;
    }
}
