/*
 * Checks how SecurityUtil turns a certificate subject into a TransferUser: the name comes from the
 * CN value and the MIS codes from the escaped MIS entries inside that CN.
 */
package org.norvedex.xfer.api.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.norvedex.xfer.api.TransferUser;

class SecurityUtilTest {

    @Test
    void certificateSubjectGivesUserAndAuthorizedMisCodes() {
        // Only MIS entries inside the CN count, so MIS=003 after O=x is ignored, and codes match
        // exactly, so 01 does not match 001.
        TransferUser user = SecurityUtil.getTransferUser("CN=user1/MIS\\=001/MIS\\=002,O=x,MIS\\=003");
        assertEquals("user1", user.getName());
        assertEquals(List.of("001", "002"), user.getAuthorizedMisCodes());
        assertTrue(user.authorizedToMisCode("002"));
        assertFalse(user.authorizedToMisCode("003"));
        assertFalse(user.authorizedToMisCode("01"));
    }

    @Test
    void subjectWithoutUserIsRefused() {
        assertThrows(SecurityException.class, () -> SecurityUtil.getTransferUser(null));
        // A CN that is not the first component is refused; a bare CN gives a user with no codes.
        assertThrows(SecurityException.class, () -> SecurityUtil.getTransferUser("O=x,CN=user1"));
        assertTrue(SecurityUtil.getTransferUser("CN=user2").getAuthorizedMisCodes().isEmpty());
    }
}
