/*
 * Declares no fields or methods, so any instance carries no data.
 */
package com.dranodex.scosche.rhythmsync.sharing;

public class TestResponse {
}
