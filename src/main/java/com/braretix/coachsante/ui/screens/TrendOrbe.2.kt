package com.braretix.coachsante.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braretix.coachsante.ui.components.Status
import com.braretix.coachsante.ui.components.coachClickable
import com.braretix.coachsante.ui.orbe.O
import com.braretix.coachsante.ui.orbe.OType
import com.braretix.coachsante.ui.theme.Lucide
import com.braretix.coachsante.ui.theme.inter

// One trend card: icon and title, value with its unit, optional status line, sparkline and chevron.
@Composable
private fun LazyItemScope.orbeTrendItem(
	trend: Trend,
	onOpen: (Int) -> Unit,
	i: Int,
	accent: List<Color>,
	soft: Color
) {
	val st = trend.resolved
	// Clipping comes before background so the fill follows the 22dp corners; a tap reports the
	// item index i, not the trend.
	Row(
		Modifier.fillMaxWidth()
			.clip(RoundedCornerShape(22.dp)).background(O.plate)
			.border(1.dp, O.border, RoundedCornerShape(22.dp))
			.coachClickable { onOpen(i) }
			.padding(start = 14.dp, top = 12.dp, end = 12.dp, bottom = 12.dp),
		verticalAlignment = Alignment.CenterVertically)
	{
		// Weight 1f gives the text column only the width left over, so the sparkline and chevron
		// keep their fixed sizes and a long title is cut with an ellipsis.
		Column(Modifier.weight(1f)) {
			Row(verticalAlignment = Alignment.CenterVertically) {
				// With no icon, its spacer is skipped too, so the title starts flush.
				trend.icon?.let { Icon(it, null, Modifier.size(14.dp), tint = soft); Spacer(Modifier.width(6.dp)) }
				Text(trend.title, style = OType.small.copy(color = O.text2),
					maxLines = 1, overflow = TextOverflow.Ellipsis)
			}
			Text(buildAnnotatedString {
				append(trend.value)
				// The unit is left off when the value is the "—" placeholder, so an empty reading
				// never shows a bare unit after the dash.
				if (trend.value != "—") trend.unit?.let {
					withStyle(SpanStyle(color = O.text2, fontSize = 12.sp,
						fontWeight = FontWeight.Medium, fontFamily = inter)) { append(" $it") }
				}
			}, style = OType.number, maxLines = 1, modifier = Modifier.padding(top = 3.dp))
			// A null resolved status hides the whole status line, dot included.
			if (st != null) {
				val (status, s) = st
				Row(Modifier.padding(top = 2.dp), verticalAlignment = Alignment.CenterVertically) {
					Box(Modifier.size(6.dp).clip(CircleShape).background(orbeStatusColor(status)))
					Spacer(Modifier.width(5.dp))
					Text(s, maxLines = 1, style = OType.micro.copy(color = statusSoft(status), fontWeight = FontWeight.SemiBold))
				}
			}
		}
		Spacer(Modifier.width(10.dp))
		TrendSpark(trend.values, trend.range, accent, Modifier.width(118.dp).height(46.dp))
		Spacer(Modifier.width(6.dp))
		Icon(Lucide.chevronRight, null, Modifier.size(16.dp), tint = O.text3)
	}
}
