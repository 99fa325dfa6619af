/*
 * Draws the pricing part of a product form inside a caller's Column. Two money fields write
 * straight into the price and cost text states that the caller owns. The margin row and the
 * warning use p, c, margin and losing, which are fixed constructor values, so they change only
 * when the caller builds a new section from the edited text.
 */
package com.prilebex.shoptracker.agent.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight

import com.prilebex.shoptracker.agent.ui.theme.M
import com.prilebex.shoptracker.agent.ui.theme.Money
import com.prilebex.shoptracker.agent.ui.theme.MoneyField
import com.prilebex.shoptracker.agent.ui.theme.S
import com.prilebex.shoptracker.agent.ui.theme.T
import com.prilebex.shoptracker.agent.ui.theme.moneyStyle

/**
 * Sell price, what it costs you, and the live margin, with a warning when the
 * price would lose money on every one sold.
 */
class ProductFormPricingSection(
    private val priceState: MutableState<String>,
    private val costState: MutableState<String>,
    private val losing: Boolean,
    private val p: Double,
    private val c: Double,
    private val margin: Double,
) {
    /**
     * This is an invoke operator on ColumnScope, so it can only run with a Column receiver, and
     * its children stack inside that Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        MoneyField(label = "Sells for", value = priceState.value,
            onChange = { priceState.value = it })
        Spacer(Modifier.height(S.md))
        MoneyField(label = "Costs you", value = costState.value,
            onChange = { costState.value = it })
        Spacer(Modifier.height(S.md))
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            Text("Margin", fontSize = T.body, fontWeight = FontWeight.SemiBold)
            // The weighted spacer takes up all the free width, which pushes the margin figure to
            // the right edge.
            Spacer(Modifier.weight(1f))
            // A figure appears only when both price and cost are above zero, so a margin of 12.345
            // shows as 12.3%, and a zero cost shows a dash.
            val txt = if (p > 0 && c > 0) "${"%.1f".format(margin)}%" else "—"
            Text(txt, style = moneyStyle.copy(fontSize = M.row),
                color = when {
                    losing -> Money.short
                    // The branches are tried in order, so losing wins first, and a margin under 10
                    // is checked before the price and cost test, which means a low margin value
                    // colours even the dash.
                    margin < 10 -> Money.owed
                    p > 0 && c > 0 -> Money.good
                    else -> MaterialTheme.colorScheme.onSurfaceVariant
                })
        }
        if (losing) {
            Spacer(Modifier.height(S.xs))
            Text("You would lose money on every one sold. Check the cost.",
                color = Money.short, fontSize = T.caption)
        }
    }
}
