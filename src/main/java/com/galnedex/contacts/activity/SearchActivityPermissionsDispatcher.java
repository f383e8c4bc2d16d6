/*
 * Runs a phone call from SearchActivity only once the CALL_PHONE runtime permission is held. If
 * the permission is already held, callphoneWithCheck calls the activity straight away. If not, it
 * stores a pending request in a static field, then either shows the activity's rationale or asks
 * the system. The activity's permission results must be passed to onRequestPermissionsResult,
 * which runs the stored call when the permission is granted and then clears it. The pending
 * request holds the activity through a WeakReference, so a stored request does not keep a closed
 * activity reachable.
 */
package com.galnedex.contacts.activity;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class SearchActivityPermissionsDispatcher {
    /**
     * Request code that ties the system's answer back to this permission in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CALLPHONE = 4;
    private static final String[] PERMISSION_CALLPHONE = {"android.permission.CALL_PHONE"};
    /**
     * Only one call waits at a time, so a second check before the first result arrives replaces
     * the stored phone number.
     */
    private static GrantableRequest PENDING_CALLPHONE;

    private SearchActivityPermissionsDispatcher() {
    }

    static void callphoneWithCheck(SearchActivity target, String phone) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLPHONE)) {
            target.callphone(phone);
        } else {
            PENDING_CALLPHONE = new CallphonePermissionRequest(target, phone);
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLPHONE)) {
                // The request handed to the rationale exposes proceed, which asks the system using
                // the same request code, and cancel, which does nothing.
                target.showRationaleForRecord(PENDING_CALLPHONE);
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_CALLPHONE, REQUEST_CALLPHONE);
            }
        }
    }

    static void onRequestPermissionsResult(SearchActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CALLPHONE:
                // When the target SDK is below 23 and the permission is still missing, the method
                // leaves without granting and without clearing the pending request.
                if (PermissionUtils.getTargetSdkVersion(target) < 23
                        && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLPHONE)) {
                    break;
                }
                if (PermissionUtils.verifyPermissions(grantResults) && PENDING_CALLPHONE != null) {
                    PENDING_CALLPHONE.grant();
                }
                // Cleared after both a grant and a denial, so a later result cannot replay an old
                // call.
                PENDING_CALLPHONE = null;
                break;
            default:
                break;
        }
    }

    private static final class CallphonePermissionRequest implements GrantableRequest {
        private final WeakReference<SearchActivity> weakTarget;
        private final String phone;

        private CallphonePermissionRequest(SearchActivity target, String phone) {
            this.weakTarget = new WeakReference<>(target);
            this.phone = phone;
        }

        @Override
        public void proceed() {
            // The activity may already be collected by the time the user answers the rationale,
            // and then no request is made.
            SearchActivity target = weakTarget.get();
            if (target != null) {
                ActivityCompat.requestPermissions(target, PERMISSION_CALLPHONE, REQUEST_CALLPHONE);
            }

        }

        @Override
        public void cancel() {
        }

        @Override
        public void grant() {
            SearchActivity target = weakTarget.get();
            if (target != null) {
                target.callphone(phone);
            }
        }
    }
}
