// Stand-in for EssentialsX's com.earth2me.essentials.ISettings: only what DuskTrade calls.
package com.earth2me.essentials;

import java.math.BigDecimal;

public interface ISettings {
    BigDecimal getMaxMoney();
}
