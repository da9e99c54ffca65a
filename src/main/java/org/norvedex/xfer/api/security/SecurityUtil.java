package org.norvedex.xfer.api.security;

import java.util.ArrayList;
import java.util.List;

import org.norvedex.xfer.api.TransferUser;

public class SecurityUtil {
  
  /**
   * This method retrieves the user info and performs
   * some string munging that may need to be updated
   * if the incoming string is formatted differently.
   * 
   * @throws SecurityException
   */
  public static TransferUser getTransferUser(String userInfo) throws SecurityException {
    // Need to parse the string and split out the user info
    if (userInfo == null) {
      throw new SecurityException("No user info found");
    }

    // Only the text before the first comma is read, split on "/". Each "CN=" piece sets the user
    // name, and the last one wins. Each "MIS\=" piece adds a code. For example,
    // "/CN=user1/MIS\=123,O=x" gives user1 with codes [123].
    String[] tokens = userInfo.split(",");
    if (tokens == null) {
      throw new SecurityException("User info invalid format");
    }
            
    String[] cntokens = tokens[0].split("/");
    String userName = null;
    List<String> misCodes = new ArrayList<String>();
    for (int i=0;i<cntokens.length;i++) {
      if (cntokens[i].startsWith("CN=")) userName = cntokens[i].substring(3);
      if (cntokens[i].startsWith("MIS\\=")) misCodes.add(cntokens[i].substring(5));
    }
    
    // Input with no "CN=" piece is rejected. Missing MIS pieces just give an empty code list.
    if (userName == null) {
      throw new SecurityException("User info invalid format");
    }
    
    // Create user object
    TransferUser user = new TransferUser();
    user.setName(userName);
    user.setAuthorizedMisCodes(misCodes);
    
    return user;
  }
  
  private static String getUserName(String s) throws SecurityException {
    if (!s.startsWith("CN=")) {
      throw new SecurityException("User info invalid format");
    }
    
    return trimLeft(s.substring(2));
  }
  
  /**
   * Keeps the text before the first hyphen. With no hyphen, s is returned whole.
   */
  private static String trimLeft(String s) {
    int i = s.indexOf("-");
    if (i == -1) {
      return s;
    }
    return s.substring(0, i);
  }
}
