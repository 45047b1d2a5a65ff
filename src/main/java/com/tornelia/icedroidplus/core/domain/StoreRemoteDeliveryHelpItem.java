/*
 * Plain data holder for one help entry: its text and two image references, filled by Gson through
 * StoreRemotePages.
 */
package com.tornelia.icedroidplus.core.domain;

/**
 * One picture of the help on finding the location code (e.g. the sticker on a sun lounger).
 */
public class StoreRemoteDeliveryHelpItem {

    public String text;
    public String imageSmall;
    public String imageOriginal;
}
