/*
 * Upper-case message text constants; CHAT_CERRADO_HIPER holds the same text as
 * HyperEventsUtils.CHAT_CERRADO.
 */
package com.web.marcimex.utils;

public class EventsUtils {
  public static final String MENSAJE_ELIMINADO ="ESTE MENSAJE SE HA ELIMINADO";
  public static final String CHAT_CERRADO_TSA ="POR FAVOR CALIFICA ESTA CONVERSACI";
  public static final String CHAT_CERRADO_HIPER ="EL CHAT FUE CERRADO" ;
}
