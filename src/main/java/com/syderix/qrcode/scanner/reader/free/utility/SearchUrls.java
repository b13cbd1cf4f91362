/*
 * Turns a search action constant into a search URL template for a shopping site. For Amazon and
 * eBay the host is picked from the country of the current configuration locale, each through its
 * own switch with a .com fallback, and getGoogleHost does the same for Google; the other sites use
 * one fixed URL. buildSearchUrl leaves the %s placeholder for the caller to fill, while
 * getGoogleHost is public and returns only a host name.
 */
package com.syderix.qrcode.scanner.reader.free.utility;

import android.app.Activity;
import android.content.Context;

import app.constants.BarcodeConstants;

public class SearchUrls {

    /**
     * Maps the locale's country code to an Amazon storefront host. Locale.getCountry returns an
     * upper-case ISO code or an empty string, and the case labels match exactly, so a locale with
     * no country, such as a plain language locale, falls to the default.
     */
    private static String getAmazonHost(Context context) {
        String countryCode = context.getResources().getConfiguration().locale.getCountry();
        String amazonHost;

        switch (countryCode) {
            case "GB":
                amazonHost = "www.amazon.co.uk";
                break;

            case "AU":
                amazonHost = "www.amazon.com.au";
                break;

            case "JP":
                amazonHost = "www.amazon.co.jp";
                break;

            case "BR":
                amazonHost = "www.amazon.com.br";
                break;

            case "CA":
                amazonHost = "www.amazon.ca";
                break;

            case "CN":
                amazonHost = "www.amazon.cn";
                break;

            case "FR":
                amazonHost = "www.amazon.fr";
                break;

            case "DE":
                amazonHost = "www.amazon.de";
                break;

            case "IN":
                amazonHost = "www.amazon.in";
                break;

            case "IT":
                amazonHost = "www.amazon.it";
                break;

            case "MX":
                amazonHost = "www.amazon.com.mx";
                break;

            case "NL":
                amazonHost = "www.amazon.nl";
                break;

            case "SG":
                amazonHost = "www.amazon.sg";
                break;

            case "ES":
                amazonHost = "www.amazon.es";
                break;

            case "TR":
                amazonHost = "www.amazon.com.tr";
                break;

            case "AE":
                amazonHost = "www.amazon.ae";
                break;

            default:
                amazonHost = "www.amazon.com";
                break;
        }
        return amazonHost;
    }

    private static String getEbayHost(Context context) {
        String countryCode = context.getResources().getConfiguration().locale.getCountry();
        String ebayHost;

        switch (countryCode) {

            case "AU":
                ebayHost = "www.ebay.com.au";
                break;

            case "CA":
                ebayHost = "www.ebay.ca";
                break;

            case "CN":
                ebayHost = "www.ebay.com.cn";
                break;

            case "FR":
                ebayHost = "www.ebay.fr";
                break;

            case "DE":
                ebayHost = "www.ebay.de";
                break;

            case "IT":
                ebayHost = "www.ebay.it";
                break;

            case "NL":
                ebayHost = "www.ebay.nl";
                break;

            case "PL":
                ebayHost = "www.ebay.pl";
                break;

            case "ES":
                ebayHost = "www.ebay.es";
                break;

            case "GB":
                ebayHost = "www.ebay.co.uk";
                break;

            case "SG":
                ebayHost = "www.ebay.com.sg";
                break;

            // Countries without an eBay case, including an empty code, fall back to the .com site.
            default:
                ebayHost = "www.ebay.com";
                break;
        }
        return ebayHost;
    }

    public static String getGoogleHost(Context context) {
        String countryCode = context.getResources().getConfiguration().locale.getCountry();
        String googleHost;

        switch (countryCode) {

            case "AE":
                googleHost = "www.google.ae";
                break;

            case "AU":
                googleHost = "www.google.com.au";
                break;

            case "BG":
                googleHost = "www.google.bg";
                break;

            case "BR":
                googleHost = "www.google.com.br";
                break;

            case "CA":
                googleHost = "www.google.ca";
                break;

            case "CN":
                googleHost = "www.google.cn";
                break;

            case "FR":
                googleHost = "www.google.fr";
                break;

            case "DE":
                googleHost = "www.google.de";
                break;

            case "GR":
                googleHost = "www.google.gr";
                break;

            case "ID":
                googleHost = "www.google.co.id";
                break;

            case "IN":
                googleHost = "www.google.co.in";
                break;

            case "IT":
                googleHost = "www.google.it";
                break;

            case "JP":
                googleHost = "www.google.co.jp";
                break;

            case "KR":
                googleHost = "www.google.co.kr";
                break;

            case "MX":
                googleHost = "www.google.com.mx";
                break;

            case "NL":
                googleHost = "www.google.nl";
                break;

            case "PL":
                googleHost = "www.google.pl";
                break;

            case "PT":
                googleHost = "www.google.pt";
                break;

            case "RU":
                googleHost = "www.google.ru";
                break;

            case "ES":
                googleHost = "www.google.es";
                break;

            case "SG":
                googleHost = "www.google.com.sg";
                break;

            case "TR":
                googleHost = "www.google.com.tr";
                break;

            case "UA":
                googleHost = "www.google.com.ua";
                break;

            case "GB":
                googleHost = "www.google.co.uk";
                break;

            default:
                googleHost = "www.google.com";
                break;
        }
        return googleHost;
    }

    // Returns a URL template with %s where the search term goes; empty for an unknown engine
    public static String buildSearchUrl(Activity activity, int searchAction) {

        String finalUrl;

        // Branches are tested in order against the constants. Only the Amazon and eBay branches
        // depend on the locale, and they read it through the application context rather than the
        // Activity.
        if (searchAction == BarcodeConstants.SEARCH_AMAZON) {
            String amazonHost = getAmazonHost(activity.getApplicationContext());
            finalUrl = "https://" + amazonHost + "/s?k=%s";
        }

        else if (searchAction == BarcodeConstants.SEARCH_EBAY) {
            String ebayHost = getEbayHost(activity.getApplicationContext());
            finalUrl = "https://" + ebayHost + "/sch/i.html?_nkw=%s";
        }

        else if (searchAction == BarcodeConstants.SEARCH_FLIPKART) {
            // From here on each site has one fixed host whatever the locale. For some the term
            // goes in a query parameter, and for others, such as Otto and Mercado Livre, it
            // becomes part of the path.
            finalUrl = "https://www.flipkart.com/search?q=%s";
        }

        else if (searchAction == BarcodeConstants.SEARCH_OTTO) {
            finalUrl = "https://www.otto.de/suche/%s";
        }

        else if (searchAction == BarcodeConstants.SEARCH_OZON) {
            // Besides the term in text, Ozon's template carries a fixed from_global=true
            // parameter.
            finalUrl = "https://www.ozon.ru/search/?from_global=true&text=%s";
        }

        else if (searchAction == BarcodeConstants.SEARCH_RAKUTEN) {
            finalUrl = "https://search.corp.rakuten.ne.jp/ja_all/search.x?q=%s";
        }

        else if (searchAction == BarcodeConstants.SEARCH_TESCO) {
            finalUrl = "https://www.tesco.com/groceries/en-GB/search?query=%s";
        }

        else if (searchAction == BarcodeConstants.SEARCH_TAOBAO) {
            finalUrl = "https://s.taobao.com/search?q=%s";
        }

        else if (searchAction == BarcodeConstants.SEARCH_WOOLWORTHS) {
            finalUrl = "https://www.woolworths.com.au/shop/search/zeroresult?searchTerm=%s";
        }

        else if (searchAction == BarcodeConstants.SEARCH_WALMART) {
            finalUrl = "https://www.walmart.com/search/?query=%s";
        }

        else if (searchAction == BarcodeConstants.SEARCH_MERCADOLIVRE) {
            finalUrl = "https://lista.mercadolivre.com.br/%s";
        }

        else {
            // An unknown search action yields an empty template, and formatting it gives an empty
            // string.
            finalUrl = "";
        }

        return finalUrl;

    }


}
