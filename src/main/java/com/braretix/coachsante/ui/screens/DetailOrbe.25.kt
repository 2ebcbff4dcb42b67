/*
 * Draws a modal card centred over a dimmed full-screen backdrop, with a kicker, a title, an
 * optional top slot, a list of rows, a caption and up to two buttons stacked in a centred Column.
 * Taps on the backdrop call onDismiss, while the card swallows its own taps so that only the
 * backdrop and the close button dismiss. The ask button appears only when onAsk is non-null.
 * Neither button shows a ripple, because each clickable passes a null indication.
 */
package com.braretix.coachsante.ui.screens

// Left out of the build: DetailOrbe.kt mixed two versions of the NeedDialog card. This piece is
// the body written for another design kit (AppText, PaperLight, Graphite, Ink, Night, Sky, RuleHair,
// NeedRow), which no file of the tree declares. DetailOrbe.kt keeps the Orbe version: NeedDialog
// shows NeedDialogContent inside its Dialog.
//
// Body of NeedDialog's Dialog content (kicker, title, top, lines, caption, onAsk, onDismiss):
        // Tapping anywhere on the dimmed backdrop dismisses.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Night.copy(alpha = 0.6f))
                .pointerInput(Unit) { detectTapGestures { onDismiss() } },
            contentAlignment = Alignment.Center,
        ) {
            // The empty detectTapGestures consumes taps on the card, so a tap inside it never
            // reaches the backdrop's handler and does not dismiss. The outer 22dp padding keeps
            // the card away from the screen edges, and the inner 22dp pads the content inside the
            // painted background.
            Box(
                modifier = Modifier
                    .padding(horizontal = 22.dp)
                    .clip(RoundedCornerShape(24.dp))
                    .background(PaperLight, RoundedCornerShape(24.dp))
                    .shadow(20.dp, RoundedCornerShape(24.dp))
                    .pointerInput(Unit) { detectTapGestures { } }
                    .padding(22.dp),
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Kotlin's uppercase() is locale-invariant, so the kicker casing does not
                    // change with the device language.
                    Text(
                        text = kicker.uppercase(),
                        style = AppText.Eyebrow,
                        color = Graphite,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        text = title,
                        style = AppText.H2,
                        color = Ink,
                        textAlign = TextAlign.Center,
                    )
                    // When top is null, its 12dp spacer is skipped too, so the title goes straight
                    // to the 16dp gap. When it is present, it(this) runs the slot with this
                    // Column's scope as its receiver.
                    top?.let {
                        Spacer(Modifier.height(12.dp))
                        it(this)
                    }
                    Spacer(Modifier.height(16.dp))
                    // Spacing goes only between rows: three lines give two 5dp gaps, or 10dp in
                    // total. An empty list leaves the 16dp and 14dp spacers adjacent, making 30dp
                    // before the caption.
                    lines.forEachIndexed { i, line ->
                        if (i > 0) Spacer(Modifier.height(5.dp))
                        NeedRow(line)
                    }
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = caption,
                        style = AppText.Caption,
                        color = Graphite,
                    )
                    Spacer(Modifier.height(18.dp))
                    // The 8dp spacer sits inside the branch, so without onAsk the close button
                    // follows the caption's 18dp spacer directly.
                    if (onAsk != null) {
                        // heightIn keeps a 48dp minimum touch target even when the text plus the
                        // 14dp vertical padding would be shorter.
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .shadow(
                                    elevation = 10.dp,
                                    shape = RoundedCornerShape(14.dp),
                                    ambientColor = Sky,
                                    spotColor = Sky,
                                )
                                .clip(RoundedCornerShape(14.dp))
                                .background(Sky)
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    onClick = onAsk,
                                )
                                .heightIn(min = 48.dp)
                                .padding(vertical = 14.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = "Comprendre mon effort",
                                style = AppText.CheckTitle,
                                color = PaperLight,
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                    }
                    // The close button has a fixed 40dp height and calls the same onDismiss as a
                    // backdrop tap.
                    val dismissInteraction = remember { MutableInteractionSource() }
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(40.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(PaperLight, RoundedCornerShape(14.dp))
                            .border(BorderStroke(1.dp, RuleHair), RoundedCornerShape(14.dp))
                            .clickable(
                                interactionSource = dismissInteraction,
                                indication = null,
                                onClick = onDismiss,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "Fermer",
                            style = AppText.NavLabel,
                            color = Ink,
                        )
                    }
                }
            }
        }
