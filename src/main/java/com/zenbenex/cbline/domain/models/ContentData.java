/*
 * A serializable holder pairing a page's title with its HTML content.
 */
package com.zenbenex.cbline.domain.models;

import java.io.Serializable;

/**
 * An about page: its title and its HTML content.
 */
public class ContentData implements Serializable {

    public String title;

    public String content;
}
