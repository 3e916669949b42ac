package com.velrelor.app.xwywuxtfc.fragment;

/**
 * Implemented by the activities that host BackHandledFragments: each such fragment reports itself
 * here when it starts.
 */
public interface BackHandledInterface {
    void setSelectedFragment(BackHandledFragment selectedFragment);
}
