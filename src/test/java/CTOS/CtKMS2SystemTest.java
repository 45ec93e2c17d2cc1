package CTOS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import terminal.KMS2Service;

public class CtKMS2SystemTest extends KMS2TestBase {

    @Test
    public void libVersionIsTheServiceText() throws Exception {
        assertEquals(KMS2Service.VERSION, new CtKMS2System().getKMS2LibVersion());
    }

    @Test
    public void serviceErrorCarriesCodeAndDescription() throws Exception {
        try {
            new CtKMS2System().checkKey(3, 4);
            fail();
        } catch (CtKMS2Exception e) {
            assertEquals(CtKMS2Exception.KEY_NOT_EXIST, e.getErrorCode());
            assertEquals("key 3/4 does not exist", e.getMessage());
        }
    }
}
