// Stand-in for the vAPI runtime exception com.vmware.vapi.client.exception.ConnectionException.
package com.vmware.vapi.client.exception;

public class ConnectionException extends RuntimeException {

   public ConnectionException(String message) {
      super(message);
   }
}
