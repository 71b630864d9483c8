/*
 * Callbacks for a contact lookup: results, an error message or resource, a settings prompt, and
 * purchase sync.
 */
package com.weldator;

import java.util.ArrayList;

public interface ContactListener {
    void showSettingsDialog();

    void showErrorResource(int stringId);

    void onResult(ArrayList<Contact> arrayList);

    void onError(String message);

    void syncPurchases();
}
