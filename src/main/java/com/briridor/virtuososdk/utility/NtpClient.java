/*
 * Performs one SNTP request over UDP port 123 and turns the reply into an estimate of true Unix
 * time in milliseconds. query fills a 48-byte buffer with a client header and the local transmit
 * stamp, then reuses that buffer for the reply. It reads the server's stamps back through
 * readTimeStamp and readUnsigned32. It stores the results in fields that the getters expose only
 * after a successful call.
 */
package com.briridor.virtuososdk.utility;

import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

final class NtpClient {

	  /**
	   * Despite its name, holds the estimated server wall-clock time in Unix millis at the moment
	   * the reply arrived, not a difference between clocks.
	   */
	  private long offset = 0;
	  public long getOffset() {
	    return offset;
	  }

	  /**
	   * The elapsedRealtime reading taken when the reply arrived, so callers can advance offset by
	   * ticks elapsed since then.
	   */
	  private long receivedElapsed = 0;
	  public long getReceivedElapsed() {
		    return receivedElapsed;
	  }

	  private long delay = 0;
	  /**
	   * Returns false on any exception, including a receive timeout; because the fields are
	   * assigned only after receive, a failure leaves the previous results intact.
	   */
	  public boolean query(String address, int timeout) {

	      DatagramSocket socket = null;
	      try {
	          socket = new DatagramSocket();
	          socket.setSoTimeout(timeout);
	          InetAddress address1 = InetAddress.getByName(address);
	          byte[] buffer = new byte[48];
	          DatagramPacket request = new DatagramPacket(buffer, buffer.length, address1, 123);
	          // 0x1b sets leap indicator 0, version 3 and mode 3 (client) in the first header
	          // byte.
	          buffer[0] = 0x1b;
	          long requestTicks = System.currentTimeMillis();
	          long requestTime = SystemClock.elapsedRealtime();
	          writeTimeStamp(buffer, 40, requestTicks); 
	          socket.send(request);
	          DatagramPacket response = new DatagramPacket(buffer, buffer.length);
	          socket.receive(response);
	          long responseTicks = SystemClock.elapsedRealtime();
	          // Adds the monotonic round-trip interval to the request wall time, so a wall-clock
	          // change during the wait does not skew the value.
	          long responseTime = requestTicks + (responseTicks - requestTime);
	          long originateTime = readTimeStamp(buffer, 24);
	          long receiveTime = readTimeStamp(buffer, 32);
	          long transmitTime = readTimeStamp(buffer, 40);
	          delay = (responseTicks - requestTime) - (transmitTime - receiveTime);
	          // Adds the standard clock-offset term ((T2-T1)+(T3-T4))/2 to the local receive time.
	          offset = responseTime + ((receiveTime - originateTime) + (transmitTime - responseTime)) / 2;
	          receivedElapsed = responseTicks;
	      } catch (Exception e) {
	          return false;
	      } finally {
	          if (socket != null) {
	              socket.close();
	          }
	      }
	      return true;
	}
	  
	  
	  private long readUnsigned32(byte[] buffer, int index) {
	      byte b0 = buffer[index];
	      byte b1 = buffer[index + 1];
	      byte b2 = buffer[index + 2];
	      byte b3 = buffer[index + 3];
	      // Convert signed bytes to unsigned values
	      int i0 = ((b0 & 0x80) == 0x80 ? (b0 & 0x7F) + 0x80 : b0);
	      int i1 = ((b1 & 0x80) == 0x80 ? (b1 & 0x7F) + 0x80 : b1);
	      int i2 = ((b2 & 0x80) == 0x80 ? (b2 & 0x7F) + 0x80 : b2);
	      int i3 = ((b3 & 0x80) == 0x80 ? (b3 & 0x7F) + 0x80 : b3);
	      // Assembles big-endian bytes, so 0xFF 0x00 0x00 0x01 yields 4278190081.
	      return ((long) i0 << 24) + ((long) i1 << 16) + ((long) i2 << 8) + (long) i3;
	  }
	

	  private long readTimeStamp(byte[] buffer, int index) {
	      long seconds = readUnsigned32(buffer, index);
	      long fraction = readUnsigned32(buffer, index + 4);
	      // The constant shifts the 1900 NTP epoch to 1970; fraction 0x80000000 gives 500 ms.
	      return ((seconds - 2208988800L) * 1000) + ((fraction * 1000L) / 0x100000000L);
	  }
	  
	  private void writeTimeStamp(byte[] buffer, int index, long time) {
	      long seconds = time / 1000L;
	      long milliseconds = time - seconds * 1000L;
	      seconds += 2208988800L;
	      // write seconds in big endian format
	      buffer[index++] = (byte)(seconds >> 24);
	      buffer[index++] = (byte)(seconds >> 16);
	      buffer[index++] = (byte)(seconds >> 8);
	      buffer[index++] = (byte)(seconds >> 0);
	      // Scales millis to 2^-32-second units, so 500 ms becomes 0x80000000.
	      long fraction = milliseconds * 0x100000000L / 1000L;
	      // write fraction in big endian format
	      buffer[index++] = (byte)(fraction >> 24);
	      buffer[index++] = (byte)(fraction >> 16);
	      buffer[index++] = (byte)(fraction >> 8);
	      // low order bits should be random data
	      buffer[index++] = (byte)(Math.random() * 255.0);
	  }


}
