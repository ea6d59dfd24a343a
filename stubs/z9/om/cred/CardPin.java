// Stand-in for the host platform's class z9.om.cred.CardPin.
package z9.om.cred;

import java.math.BigInteger;
import javax.persistence.*;

@Embeddable
public class CardPin {
    @Column(precision = 40, scale = 0) private BigInteger credNum;
    private String pin;

    public BigInteger getCredNum() { return credNum; }
    public void setCredNum(BigInteger credNum) { this.credNum = credNum; }
    public String getPin() { return pin; }
    public void setPin(String pin) { this.pin = pin; }
}
