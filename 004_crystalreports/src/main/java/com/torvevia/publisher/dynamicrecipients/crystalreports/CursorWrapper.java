package com.torvevia.publisher.dynamicrecipients.crystalreports;

import com.crystaldecisions.sdk.occa.report.data.FetchedRecordCountInfo;
import com.crystaldecisions.sdk.occa.report.data.ICursor;
import com.crystaldecisions.sdk.occa.report.data.Record;
import com.crystaldecisions.sdk.occa.report.lib.ReportSDKException;

/**
 * Wrapper around an ICursor that keeps track of whether the position is before the first or after
 * the last record, and only forwards moves to the wrapped cursor when it has records.
 */
class CursorWrapper implements ICursor {

  private final ICursor cursor;

  /**
   * Whether the position is before the first record.
   *
   * <ul>
   *   <li>Initial value is true.
   *   <li>Set to false by moveFirst() or moveLast().
   *   <li>Set to true when movePrevious() returns false.
   * </ul>
   */
  private boolean beforeFirst;

  /**
   * Whether the position is after the last record.
   *
   * <ul>
   *   <li>Initial value is false.
   *   <li>Set to false by moveFirst() or moveLast().
   *   <li>Set to true when moveNext() returns false or moveTo() passes the last record.
   * </ul>
   */
  private boolean afterLast;

  /**
   * Whether the wrapped cursor had any records when the wrapper was created; cursor operations on
   * an empty result set return immediately.
   */
  private final boolean hasRecords;

  /** Constructs a Cursor wrapper. */
  private CursorWrapper(ICursor cursor, boolean hasRecords) {
    this.cursor = cursor;
    this.hasRecords = hasRecords;

    // A new wrapper starts before the first record, so the first moveNext() lands on the first
    // record instead of the second.
    beforeFirst = true;
    afterLast = false;
  }

  /**
   * Constructs a cursor wrapper, moving the cursor to its first record to find out whether it has
   * any records.
   *
   * @param cursor The cursor being wrapped.
   * @return The wrapper for the specified cursor.
   */
  static CursorWrapper createCursorWrapper(ICursor cursor) throws ReportSDKException {
    // Moving to the first record is the only way to learn emptiness: isEOF() right after
    // moveFirst() is true only when there are no records, and the result is fixed for the
    // wrapper's lifetime.
    cursor.moveFirst();
    boolean hasRecords = !cursor.isEOF();
    return new CursorWrapper(cursor, hasRecords);
  }

  @Override
  public void addNew() throws ReportSDKException {
    if (cursor != null) {
      cursor.addNew();
    }
  }

  @Override
  public void delete() throws ReportSDKException {
    if (cursor != null) {
      cursor.delete();
    }
  }

  private boolean isCurrentPositionValid() throws ReportSDKException {
    return !beforeFirst && !afterLast && hasRecords();
  }

  boolean isAfterLast() {
    return afterLast;
  }

  boolean isBeforeFirst() {
    return beforeFirst;
  }

  boolean hasRecords() throws ReportSDKException {
    return hasRecords;
  }

  @Override
  public Record getCurrentRecord() throws ReportSDKException {
    // Outside the records, or on an empty result, no record is read from the wrapped cursor and
    // null is returned.
    if (cursor != null && isCurrentPositionValid()) {
      return cursor.getCurrentRecord();
    } else {
      return null;
    }
  }

  @Override
  public int getCurrentRecordNumber() throws ReportSDKException {
    if (cursor != null && isCurrentPositionValid()) {
      return cursor.getCurrentRecordNumber();
    } else {
      // The value -1 marks that there is no current record.
      return -1;
    }
  }

  @Override
  public boolean getIsTotalRecordKnown() throws ReportSDKException {
    if (cursor != null) {
      return cursor.getIsTotalRecordKnown();
    } else {
      return true;
    }
  }

  @Override
  public int getRecordCount(FetchedRecordCountInfo countInfo) throws ReportSDKException {
    if (cursor != null) {
      return cursor.getRecordCount(countInfo);
    } else {
      return 0;
    }
  }

  @Override
  public boolean isEOF() throws ReportSDKException {
    if (cursor != null) {
      return cursor.isEOF();
    } else {
      return true;
    }
  }

  @Override
  public void moveFirst() throws ReportSDKException {
    if (hasRecords()) {
      cursor.moveFirst();
      flagInRange();
    }
  }

  private void flagInRange() {
    if (beforeFirst) {
      beforeFirst = false;
    }
    if (afterLast) {
      afterLast = false;
    }
  }

  @Override
  public void moveLast() throws ReportSDKException {
    if (hasRecords()) {
      cursor.moveLast();
      flagInRange();
    }
  }

  @Override
  public boolean moveNext() throws ReportSDKException {
    if (hasRecords() && !afterLast) {
      if (beforeFirst) {
        // From before the first record, moveNext() means moving onto the first record, which
        // always succeeds here because hasRecords is true.
        moveFirst();
        return true;
      } else {
        boolean returnValue = cursor.moveNext();
        if (!returnValue) {
          afterLast = true;
        }
        return returnValue;
      }
    } else {
      return false;
    }
  }

  @Override
  public boolean movePrevious() throws ReportSDKException {
    if (hasRecords() && !beforeFirst) {
      if (afterLast) {
        // From after the last record, movePrevious() steps back onto the last record rather than
        // the one before it.
        moveLast();
        return true;
      } else {
        boolean returnValue = cursor.movePrevious();
        if (!returnValue) {
          beforeFirst = true;
        }
        return returnValue;
      }
    } else {
      return false;
    }
  }

  @Override
  public boolean moveTo(int index) throws ReportSDKException {
    if (hasRecords()) {
      if (index < 0) {
        // A negative index leaves the position before the first record: moveFirst() then
        // movePrevious() sets beforeFirst and returns the wrapped cursor's result.
        moveFirst();
        return movePrevious();
      }
      if (beforeFirst || afterLast) {
        // When the position is outside the records, the wrapped cursor is reset first so its
        // moveTo() starts from a real record.
        moveFirst();
      }
      if (cursor.moveTo(index)) {
        return true;
      } else {
        // The move failed; when the total is known, an index past the last record sets afterLast.
        if (getIsTotalRecordKnown()) {
          int recordCount = getRecordCount(new FetchedRecordCountInfo());
          // With 5 records the valid indexes are 0 to 4, so index 5 or more counts as past the
          // end.
          int maxRecordIndx = recordCount - 1;
          if (index > maxRecordIndx) {
            afterLast = true;
            return false;
          } else {
            // A failed move to an index within the known count is reported as a failure.
            return false;
          }
        } else {
          return false;
        }
      }
    } else {
      return false;
    }
  }
}
