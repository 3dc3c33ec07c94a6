package com.sylelin.OoO0o0ooOo00000o00OOO;

import com.sylelin.dataset.DataRecord;

/**
 * The record implementation that DataRecord2 loads by this name: DataRecord.
 */
public class OO0OOOOooo0Oo00oOO00O extends DataRecord {
}
