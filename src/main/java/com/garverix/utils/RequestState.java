/*
 * Whether RequestSender is idle or sending; RequestHandler sets it back to NOTHING before the next
 * send.
 */
package com.garverix.utils;

public enum RequestState {
  NOTHING, REQUESTING
}
