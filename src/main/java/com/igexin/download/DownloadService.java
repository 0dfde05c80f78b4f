/*
 * Keeps an in-memory list of DownloadInfo entries in step with the rows under Downloads.a and
 * decides when each entry may start. onCreate registers mObserver on that URI. onStart calls
 * updateFromProvider, which flags mPendingUpdate and starts an f only if mUpdateThread is null.
 * insertDownload, updateDownload and deleteDownload edit mDownloads by array position, so the
 * position passed must be the entry the cursor row describes. Starting an entry needs network
 * permission, the wifi rule and readiness, then fewer rows at status 192 than SdkDownLoader.a;
 * otherwise the row is set to 190 and written back.
 */
package com.igexin.download;

import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.os.IBinder;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;

public class DownloadService extends Service
{
  static boolean verbose = false;
  private d mObserver;
  /**
   * Raw list of DownloadInfo. Every accessor casts, and the positions used by the methods below
   * index straight into it.
   */
  ArrayList mDownloads;
  f mUpdateThread;
  /**
   * Set under the lock on this each time updateFromProvider runs.
   */
  boolean mPendingUpdate;
  e mConfig;
  boolean mMediaScannerConnecting;
  Object mMediaScannerService;
  /**
   * Scratch buffers reused by stringFromCursor across calls, so unchanged strings can be compared
   * without building a new String.
   */
  CharArrayBuffer mOldChars;
  CharArrayBuffer mNewChars;

  /**
   * Returns how long to wait before the download at the given position should be
   * retried: -1 if it is completed, 0 if it can be retried now.
   */
  private long nextAction(int arrayPos, long now)
  {
    DownloadInfo info = (DownloadInfo) mDownloads.get(arrayPos);
    long delay;
    if (Downloads.isStatusCompleted(info.mStatus))
    {
      delay = -1L;
    }
    else if (info.mStatus != 193)
    {
      // Only status 193 with at least one failure waits for restartTime; every other unfinished
      // status can act at once.
      delay = 0L;
    }
    else if (info.mNumFailed == 0)
    {
      delay = 0L;
    }
    else
    {
      long restartTime = info.restartTime();
      // Example: restartTime 5000 and now 3000 give a delay of 2000. Once now reaches 5000 or
      // more, the delay is 0.
      delay = restartTime <= now ? 0L : restartTime - now;
    }
    return delay;
  }

  /**
   * Reads a string column, keeping the old instance when its contents are unchanged.
   */
  private String stringFromCursor(String old, Cursor cursor, String column)
  {
    int index = cursor.getColumnIndexOrThrow(column);
    if (old == null)
    {
      old = cursor.getString(index);
    }
    else
    {
      if (mNewChars == null)
      {
        mNewChars = new CharArrayBuffer(128);
      }
      // The row's text is copied into the reused mNewChars so its length can be checked before any
      // String is created.
      cursor.copyStringToBuffer(index, mNewChars);
      int length = mNewChars.sizeCopied;
      // Equal lengths are compared char by char from the end. One difference builds a new String
      // from newChars; no difference returns old itself, so callers keep the same instance.
      if (length == old.length())
      {
        if (mOldChars == null || mOldChars.sizeCopied < length)
        {
          mOldChars = new CharArrayBuffer(length);
        }
        char[] oldChars = mOldChars.data;
        char[] newChars = mNewChars.data;
        old.getChars(0, length, oldChars, 0);
        for (int i = length - 1; i >= 0; i--)
        {
          if (oldChars[i] != newChars[i])
          {
            old = new String(newChars, 0, length);
            return old;
          }
        }
        return old;
      }
      // A change in length means the value differs, so a fresh String is read.
      old = cursor.getString(index);
    }
    return old;
  }

  final void updateFromProvider()
  {
    synchronized (this)
    {
      // Set even when mUpdateThread already exists, so a request made while one is running is
      // still recorded. The lock on this keeps two callers from both creating an f.
      mPendingUpdate = true;
      if (mUpdateThread == null)
      {
        mUpdateThread = new f(this);
        mUpdateThread.start();
      }
      return;
    }
  }

  final void insertDownload(Cursor cursor, int arrayPos, boolean networkAvailable, boolean networkRoaming, long now)
  {
    int statusColumn = cursor.getColumnIndexOrThrow("status");
    int failedColumn = cursor.getColumnIndexOrThrow("numfailed");
    // low 28 bits hold the retry delay, the high bits the redirect count
    int retryRedirect = cursor.getInt(cursor.getColumnIndexOrThrow("method"));
    // Example for the method column: 0x30000005 splits into retry delay 5 and redirect count 3
    // (the value shifted right by 28).
    DownloadInfo info = new DownloadInfo(cursor.getInt(cursor.getColumnIndexOrThrow("_id")),
        cursor.getString(cursor.getColumnIndexOrThrow("uri")),
        cursor.getInt(cursor.getColumnIndexOrThrow("no_integrity")) == 1,
        cursor.getString(cursor.getColumnIndexOrThrow("hint")),
        cursor.getString(cursor.getColumnIndexOrThrow("_data")),
        cursor.getString(cursor.getColumnIndexOrThrow("mimetype")),
        cursor.getInt(cursor.getColumnIndexOrThrow("destination")),
        cursor.getInt(cursor.getColumnIndexOrThrow("visibility")),
        cursor.getInt(cursor.getColumnIndexOrThrow("control")), cursor.getInt(statusColumn),
        cursor.getInt(failedColumn), 0xfffffff & retryRedirect, retryRedirect >> 28,
        cursor.getLong(cursor.getColumnIndexOrThrow("lastmod")),
        cursor.getLong(cursor.getColumnIndexOrThrow("createmod")),
        cursor.getString(cursor.getColumnIndexOrThrow("extras")),
        cursor.getString(cursor.getColumnIndexOrThrow("cookiedata")),
        cursor.getString(cursor.getColumnIndexOrThrow("useragent")),
        cursor.getString(cursor.getColumnIndexOrThrow("referer")),
        cursor.getInt(cursor.getColumnIndexOrThrow("total_bytes")),
        cursor.getInt(cursor.getColumnIndexOrThrow("current_bytes")),
        cursor.getString(cursor.getColumnIndexOrThrow("etag")),
        cursor.getString(cursor.getColumnIndexOrThrow("data_1")),
        cursor.getString(cursor.getColumnIndexOrThrow("data_2")),
        cursor.getString(cursor.getColumnIndexOrThrow("data_3")),
        cursor.getString(cursor.getColumnIndexOrThrow("data_4")),
        cursor.getString(cursor.getColumnIndexOrThrow("data_5")),
        cursor.getString(cursor.getColumnIndexOrThrow("data_6")),
        cursor.getString(cursor.getColumnIndexOrThrow("data_7")),
        cursor.getString(cursor.getColumnIndexOrThrow("data_8")),
        cursor.getString(cursor.getColumnIndexOrThrow("data_9")),
        cursor.getLong(cursor.getColumnIndexOrThrow("data_10")),
        cursor.getInt(cursor.getColumnIndexOrThrow("iswebicon")),
        cursor.getInt(cursor.getColumnIndexOrThrow("scanned")) == 1);
    // Inserting shifts every later entry up by one position.
    mDownloads.add(arrayPos, info);
    // When mData9 is "wifi", the extra h.b(this) test must also pass; any other mData9, including
    // null, skips it.
    if (info.canUseNetwork(networkAvailable, networkRoaming) && (!"wifi".equals(info.mData9) || h.b(this)) && info.isReadyToStart(now))
    {
      if (canStartDownload(SdkDownLoader.a))
      {
        if (!info.mHasActiveThread)
        {
          // The provider row is written only when its status differs, so a row already at 192 gets
          // no redundant update.
          if (info.mStatus != 192)
          {
            info.mStatus = 192;
            ContentValues values = new ContentValues();
            values.put("status", Integer.valueOf(info.mStatus));
            getContentResolver().update(ContentUris.withAppendedId(Downloads.a, info.mId), values, null, null);
          }
          g downloadThread = new g(this, info);
          // mHasActiveThread is set before start so a later pass over the same entry does not
          // create a second g.
          info.mHasActiveThread = true;
          downloadThread.start();
          info.mNotice = false;
        }
      }
      else if (info.mStatus != 190)
      {
        // No free slot leaves the entry waiting at 190, and so does a null cursor in
        // canStartDownload. The write is skipped if the entry is already at 190.
        info.mStatus = 190;
        ContentValues values = new ContentValues();
        values.put("status", Integer.valueOf(info.mStatus));
        getContentResolver().update(ContentUris.withAppendedId(Downloads.a, info.mId), values, null, null);
      }
    }
  }

  /**
   * Returns whether fewer than the given number of downloads are currently running.
   */
  private boolean canStartDownload(int maxRunning)
  {
    Cursor cursor = getContentResolver().query(Downloads.a, new String[] { "_id" }, "status == '192'", null, null);
    boolean canStart;
    if (cursor != null)
    {
      // Example: with a limit of 3 and three rows at status 192, the count is not below the limit,
      // so nothing new starts.
      canStart = cursor.getCount() < maxRunning;
      cursor.close();
    }
    else
    {
      // A failed query counts as no free slot.
      canStart = false;
    }
    return canStart;
  }

  private boolean scanFile(Cursor cursor, int arrayPos)
  {
    DownloadInfo info = (DownloadInfo) mDownloads.get(arrayPos);
    synchronized (this)
    {
      // Without a scanner object the method returns false and leaves mMediaScanned unchanged.
      if (mMediaScannerService != null)
      {
        try
        {
          // Looked up by reflection on the scanner object's runtime class, so any object exposing
          // scanFile(String, String) works. The file name and mime type come from the in-memory
          // entry.
          mMediaScannerService.getClass().getMethod("scanFile", String.class, String.class)
              .invoke(mMediaScannerService, info.mFileName, info.mMimeType);
          info.mMediaScanned = true;
          // The provider's scanned column is written only when a cursor is given; mMediaScanned is
          // set either way.
          if (cursor != null)
          {
            ContentValues values = new ContentValues();
            values.put("scanned", Integer.valueOf(1));
            getContentResolver().update(ContentUris.withAppendedId(Downloads.a,
                cursor.getLong(cursor.getColumnIndexOrThrow("_id"))), values, null, null);
          }
          return true;
        }
        catch (SecurityException ignored) {}
        catch (NoSuchMethodException ignored) {}
        catch (IllegalArgumentException ignored) {}
        catch (IllegalAccessException ignored) {}
        catch (InvocationTargetException ignored) {}
        catch (Exception ignored) {}
      }
      // Reached when there is no scanner, or when the lookup or the call throws any exception.
      return false;
    }
  }

  private boolean isExcludedFromScan(String mimeType)
  {
    return true;
  }

  final void deleteDownload(int arrayPos)
  {
    DownloadInfo info = (DownloadInfo) mDownloads.get(arrayPos);
    if (info.mStatus == 192)
    {
      // An entry at status 192 only gets 490 set on the in-memory object and keeps its file. Other
      // entries lose their file when mDestination is non-zero and a file name is known.
      info.mStatus = 490;
    }
    else if (info.mDestination != 0 && info.mFileName != null)
    {
      new File(info.mFileName).delete();
    }
    // Removal shifts every later entry down by one position, whichever branch ran.
    mDownloads.remove(arrayPos);
  }

  final void updateDownload(Cursor cursor, int arrayPos, boolean networkAvailable, boolean networkRoaming, long now)
  {
    DownloadInfo info = (DownloadInfo) mDownloads.get(arrayPos);
    int statusColumn = cursor.getColumnIndexOrThrow("status");
    int failedColumn = cursor.getColumnIndexOrThrow("numfailed");
    info.mId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
    info.mUri = stringFromCursor(info.mUri, cursor, "uri");
    info.mNoIntegrity = cursor.getInt(cursor.getColumnIndexOrThrow("no_integrity")) == 1;
    info.mHint = stringFromCursor(info.mHint, cursor, "hint");
    info.mFileName = stringFromCursor(info.mFileName, cursor, "_data");
    info.mMimeType = stringFromCursor(info.mMimeType, cursor, "mimetype");
    info.mDestination = cursor.getInt(cursor.getColumnIndexOrThrow("destination"));
    info.mVisibility = cursor.getInt(cursor.getColumnIndexOrThrow("visibility"));
    // mControl is assigned while holding info's monitor; the other fields here are assigned
    // without it.
    synchronized (info)
    {
      info.mControl = cursor.getInt(cursor.getColumnIndexOrThrow("control"));
    }
    info.mStatus = cursor.getInt(statusColumn);
    info.mNumFailed = cursor.getInt(failedColumn);
    // low 28 bits hold the retry delay, the high bits the redirect count
    int retryRedirect = cursor.getInt(cursor.getColumnIndexOrThrow("method"));
    info.mRetryAfter = 0xfffffff & retryRedirect;
    info.mRedirectCount = retryRedirect >> 28;
    info.mLastMod = cursor.getLong(cursor.getColumnIndexOrThrow("lastmod"));
    info.mCreateMod = cursor.getLong(cursor.getColumnIndexOrThrow("createmod"));
    info.mCookies = stringFromCursor(info.mCookies, cursor, "cookiedata");
    info.mExtras = stringFromCursor(info.mExtras, cursor, "extras");
    info.mUserAgent = stringFromCursor(info.mUserAgent, cursor, "useragent");
    info.mReferer = stringFromCursor(info.mReferer, cursor, "referer");
    info.mTotalBytes = cursor.getInt(cursor.getColumnIndexOrThrow("total_bytes"));
    info.mCurrentBytes = cursor.getInt(cursor.getColumnIndexOrThrow("current_bytes"));
    info.mETag = stringFromCursor(info.mETag, cursor, "etag");
    // Unlike insertDownload, this path does not reread data_1 to data_10, so the wifi check uses
    // the mData9 read at insert time. Readiness comes from isReadyToRestart instead of
    // isReadyToStart.
    if (info.canUseNetwork(networkAvailable, networkRoaming) && (!"wifi".equals(info.mData9) || h.b(this)) && info.isReadyToRestart(now))
    {
      if (canStartDownload(SdkDownLoader.a))
      {
        if (!info.mHasActiveThread)
        {
          // Status 192 is written to the provider on every start here, even when the row already
          // holds it.
          info.mStatus = 192;
          ContentValues values = new ContentValues();
          values.put("status", Integer.valueOf(info.mStatus));
          getContentResolver().update(ContentUris.withAppendedId(Downloads.a, info.mId), values, null, null);
          g downloadThread = new g(this, info);
          info.mHasActiveThread = true;
          downloadThread.start();
          info.mNotice = false;
        }
      }
      else if (info.mStatus != 190)
      {
        info.mStatus = 190;
        ContentValues values = new ContentValues();
        values.put("status", Integer.valueOf(info.mStatus));
        getContentResolver().update(ContentUris.withAppendedId(Downloads.a, info.mId), values, null, null);
      }
    }
  }

  final boolean mediaScannerConnected()
  {
    return mMediaScannerService != null;
  }

  final boolean visibleNotification(int arrayPos)
  {
    return ((DownloadInfo) mDownloads.get(arrayPos)).hasCompletionNotification();
  }

  final boolean shouldScanFile(int arrayPos)
  {
    DownloadInfo info = (DownloadInfo) mDownloads.get(arrayPos);
    return !info.mMediaScanned && info.mDestination == 0 && Downloads.isStatusSuccess(info.mStatus)
        && !isExcludedFromScan(info.mMimeType);
  }

  @Override
  public IBinder onBind(Intent paramIntent)
  {
    // Binding always throws, so the service can only be driven through start requests.
    throw new UnsupportedOperationException("Cannot bind to Download Manager Service");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    try
    {
      // If this reflection fails, mDownloads falls back to a plain ArrayList.
      mDownloads = (ArrayList) Class.forName("com.google.android.collect.Lists").getMethod("newArrayList")
          .invoke(null);
    }
    catch (ClassNotFoundException | SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException ignored)
    {
      mDownloads = new ArrayList();
    }
    mObserver = new d(this);
    // notifyForDescendants is true, so changes to per-row URIs under Downloads.a also reach
    // mObserver.
    getContentResolver().registerContentObserver(Downloads.a, true, mObserver);
    mMediaScannerService = null;
    mMediaScannerConnecting = false;
    mConfig = new e(this);
  }

  @Override
  public void onDestroy()
  {
    // Pairs with the registration in onCreate, so mObserver stops receiving provider changes once
    // the service is destroyed.
    getContentResolver().unregisterContentObserver(mObserver);
    super.onDestroy();
  }

  @Override
  public void onStart(Intent paramIntent, int paramInt)
  {
    super.onStart(paramIntent, paramInt);
    // Every start request asks for another pass, and mPendingUpdate records it even if an f is
    // already running.
    updateFromProvider();
  }
}
