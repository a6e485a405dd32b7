package com.dalvato.widget;

/**
 * A MyActivity that owns toolbar menu items: ListMyActivity prepares its options menu even while
 * it is not the current tab.
 */
public class ToolbarMyActivity extends MyActivity {
}
