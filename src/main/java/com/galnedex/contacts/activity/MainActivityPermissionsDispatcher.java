/*
 * Manages four runtime permission requests for MainActivity. Each ...WithCheck method runs the
 * guarded MainActivity method at once if the permission is already held. Otherwise it shows the
 * activity's rationale dialog or asks the system directly. The system's answer comes back through
 * onRequestPermissionsResult, which matches the request code and either runs the guarded method or
 * the activity's denial handler. The two flows that carry an argument (url, phone) park a request
 * object in a static field so the argument survives until the answer arrives. Every request object
 * holds the activity only weakly.
 */
package com.galnedex.contacts.activity;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
  /**
   * Request codes 0 to 3 must stay distinct, because onRequestPermissionsResult tells the four
   * flows apart only by this number.
   */
  private static final int REQUEST_CHECKVERSION = 0;

  private static final String[] PERMISSION_CHECKVERSION = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final int REQUEST_JSUPDATE = 1;

  private static final String[] PERMISSION_JSUPDATE = new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"};

  /**
   * Holds the url for a jsUpdate that is waiting on the system answer. There is one static slot,
   * so a second call before the answer replaces the first. It is set to null after the grant
   * check.
   */
  private static GrantableRequest PENDING_JSUPDATE;

  private static final int REQUEST_GETPHONEPERMISSION = 2;

  private static final String[] PERMISSION_GETPHONEPERMISSION = new String[] {"android.permission.READ_CALL_LOG"};

  private static final int REQUEST_CALLPHONE = 3;

  private static final String[] PERMISSION_CALLPHONE = new String[] {"android.permission.CALL_PHONE"};

  /**
   * Same role as PENDING_JSUPDATE, but carries the phone number for callphone.
   */
  private static GrantableRequest PENDING_CALLPHONE;

  /**
   * Private constructor: the class holds only static methods and is not meant to be instantiated.
   */
  private MainActivityPermissionsDispatcher() {
  }

  /**
   * Three outcomes: if the permission is held, checkVersion runs now; if the system advises a
   * rationale, showWriteExternal decides through proceed or cancel; otherwise the request goes
   * straight to the system with code 0.
   */
  static void checkVersionWithCheck(MainActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKVERSION)) {
      target.checkVersion();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CHECKVERSION)) {
        target.showWriteExternal(new CheckVersionPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_CHECKVERSION, REQUEST_CHECKVERSION);
      }
    }
  }

  static void jsUpdateWithCheck(MainActivity target, String url) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_JSUPDATE)) {
      target.jsUpdate(url);
    } else {
      // Stored before either branch, so both the rationale path and the direct system request can
      // reach the url later through grant().
      PENDING_JSUPDATE = new JsUpdatePermissionRequest(target, url);
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_JSUPDATE)) {
        target.showWriteExternal(PENDING_JSUPDATE);
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_JSUPDATE, REQUEST_JSUPDATE);
      }
    }
  }

  static void getPhonePermissionWithCheck(MainActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GETPHONEPERMISSION)) {
      target.getPhonePermission();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GETPHONEPERMISSION)) {
        target.showRationaleForRecord(new GetPhonePermissionPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_GETPHONEPERMISSION, REQUEST_GETPHONEPERMISSION);
      }
    }
  }

  static void callphoneWithCheck(MainActivity target, String phone) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLPHONE)) {
      target.callphone(phone);
    } else {
      PENDING_CALLPHONE = new CallphonePermissionRequest(target, phone);
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_CALLPHONE)) {
        target.showRationaleForRecord(PENDING_CALLPHONE);
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_CALLPHONE, REQUEST_CALLPHONE);
      }
    }
  }

  /**
   * Must be called from the activity's own onRequestPermissionsResult. Codes outside 0..3 fall to
   * default and are ignored.
   */
  static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_CHECKVERSION:
        // For a target SDK below 23 the grant array is not relied on. The real permission state is
        // checked instead, and a missing permission counts as denied.
        if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CHECKVERSION)) {
          target.showWriteDenied();
          return;
        }
        // verifyPermissions judges the grantResults array; on success the guarded method is run
        // again, now that the permission is held.
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.checkVersion();
        } else {
          target.showWriteDenied();
        }
        break;
      case REQUEST_JSUPDATE:
        if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_JSUPDATE)) {
          target.showWriteDenied();
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (PENDING_JSUPDATE != null) {
            PENDING_JSUPDATE.grant();
          }
        } else {
          target.showWriteDenied();
        }
        // Cleared after both grant and deny, so a later answer cannot replay a stale url.
        PENDING_JSUPDATE = null;
        break;
      case REQUEST_GETPHONEPERMISSION:
        if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_GETPHONEPERMISSION)) {
          target.showRecordDenied();
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.getPhonePermission();
        } else {
          target.showRecordDenied();
        }
        break;
      case REQUEST_CALLPHONE:
        if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_CALLPHONE)) {
          // The call flow has no denial handler, so a refusal here or in the grant check below
          // ends silently.
          return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          if (PENDING_CALLPHONE != null) {
            PENDING_CALLPHONE.grant();
          }
        }
        PENDING_CALLPHONE = null;
        break;
      default:
        break;
    }
  }

  private static final class CheckVersionPermissionRequest implements PermissionRequest {
    /**
     * Weak, so a pending dialog or request does not keep a finished activity alive; once the
     * activity has been collected, each callback just returns.
     */
    private final WeakReference<MainActivity> weakTarget;

    private CheckVersionPermissionRequest(MainActivity target) {
      this.weakTarget = new WeakReference<MainActivity>(target);
    }

    @Override
    public void proceed() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      // proceed re-issues the system request with the same code, so the answer still lands in
      // onRequestPermissionsResult.
      ActivityCompat.requestPermissions(target, PERMISSION_CHECKVERSION, REQUEST_CHECKVERSION);
    }

    @Override
    public void cancel() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      target.showWriteDenied();
    }
  }

  private static final class JsUpdatePermissionRequest implements GrantableRequest {
    private final WeakReference<MainActivity> weakTarget;

    private final String url;

    private JsUpdatePermissionRequest(MainActivity target, String url) {
      this.weakTarget = new WeakReference<MainActivity>(target);
      this.url = url;
    }

    @Override
    public void proceed() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_JSUPDATE, REQUEST_JSUPDATE);
    }

    @Override
    public void cancel() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      target.showWriteDenied();
    }

    @Override
    public void grant() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      target.jsUpdate(url);
    }
  }

  private static final class GetPhonePermissionPermissionRequest implements PermissionRequest {
    private final WeakReference<MainActivity> weakTarget;

    private GetPhonePermissionPermissionRequest(MainActivity target) {
      this.weakTarget = new WeakReference<MainActivity>(target);
    }

    @Override
    public void proceed() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_GETPHONEPERMISSION, REQUEST_GETPHONEPERMISSION);
    }

    @Override
    public void cancel() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      target.showRecordDenied();
    }
  }

  private static final class CallphonePermissionRequest implements GrantableRequest {
    private final WeakReference<MainActivity> weakTarget;

    private final String phone;

    private CallphonePermissionRequest(MainActivity target, String phone) {
      this.weakTarget = new WeakReference<MainActivity>(target);
      this.phone = phone;
    }

    @Override
    public void proceed() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_CALLPHONE, REQUEST_CALLPHONE);
    }

    /**
     * Left empty: declining the rationale for calling shows nothing.
     */
    @Override
    public void cancel() {
    }

    @Override
    public void grant() {
      MainActivity target = weakTarget.get();
      if (target == null) return;
      target.callphone(phone);
    }
  }
}
