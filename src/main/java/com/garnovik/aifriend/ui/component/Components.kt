/*
 * Shared Compose building blocks for the app's screens: full-screen and overlay loading spinners,
 * confirmation dialogs, a page backdrop and a page card, a pill button, a single-line text field
 * and SVG images loaded through Coil. Colours come from the design palette (PageBg, PinkDeep,
 * SurfaceBg, TextMain, TextMuted), so changing a palette value restyles every piece that uses it.
 * AppBackdrop and AssetIcon both build their image requests through svgRequest, which attaches an
 * SVG decoder, so the paths they receive must point at SVG data. The layouts that host content
 * apply safe-drawing insets themselves, so callers should not add them again.
 */
package com.garnovik.aifriend.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.garnovik.aifriend.ui.design.PageBg
import com.garnovik.aifriend.ui.design.PinkDeep
import com.garnovik.aifriend.ui.design.SurfaceBg
import com.garnovik.aifriend.ui.design.TextMain
import com.garnovik.aifriend.ui.design.TextMuted
import com.garnovik.aifriend.ui.design.WebAssetRefs

/** Full screen shown before the app is ready. */
@Composable
fun LoadingSurface(text: String) {
    Column(
        Modifier.fillMaxSize().background(PageBg),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator(color = PinkDeep)
        Spacer(Modifier.height(12.dp))
        Text(text, color = TextMuted)
    }
}

/** Dims the screen and takes its touches while a request runs. */
@Composable
fun LoadingOverlay() {
    // The clickable has no indication and an empty handler, so it takes every tap and nothing
    // underneath reacts while the overlay is shown; remember keeps one interaction source across
    // recompositions.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.18f))
            .clickable(remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = PinkDeep)
    }
}

/**
 * Asks the user to confirm they are at least 18. onDismissRequest is empty, so an outside tap or
 * the back button does nothing. The dialog stays until onConfirm or onDismiss (the log-out button)
 * runs, and the caller must then stop showing it.
 */
@Composable
fun AgeConfirmDialog(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = {},
        title = { Text("年龄确认") },
        text = { Text("本应用仅面向年满 18 周岁的用户。请确认你已年满 18 周岁。") },
        confirmButton = { TextButton(onClick = onConfirm) { Text("我已年满 18 周岁", color = PinkDeep) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("退出登录", color = TextMuted) } },
    )
}

/**
 * A generic two-button confirmation. An outside tap or back press calls onDismiss, the same
 * callback as the cancel button, so a caller can't tell the two apart. Neither callback hides the
 * dialog; the caller controls whether it is shown.
 */
@Composable
fun ConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    cancelText: String,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirmText, color = PinkDeep) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(cancelText, color = TextMuted) } },
    )
}

/** The page background (an asset image), optionally fading to the page colour at the bottom. */
@Composable
fun AppBackdrop(
    withBottomFade: Boolean = false,
    background: String = WebAssetRefs.NormalBackgroundSvg,
    content: @Composable BoxScope.() -> Unit,
) {
    // Layers are drawn in order: the page colour first, which shows while the image loads or if it
    // fails, then the cropped image, then the optional fade, then the content. Only the content
    // box takes safe-drawing insets, so the picture still fills the area behind the system bars.
    Box(Modifier.fillMaxSize().background(PageBg)) {
        AsyncImage(
            model = svgRequest(background),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        // The gradient runs from transparent at the top to PageBg at the bottom, so the image
        // blends into the plain page colour.
        if (withBottomFade) {
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, PageBg))))
        }
        Box(Modifier.fillMaxSize().safeDrawingPadding(), content = content)
    }
}

/** A page: optional back button and title, then a rounded card holding the content. */
@Composable
fun AppPageCard(
    modifier: Modifier = Modifier,
    title: String? = null,
    onBack: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The background comes before safeDrawingPadding, so the colour fills the area behind the
    // system bars. The header and card sit inside the insets, plus a further 12dp margin.
    Column(modifier.fillMaxSize().background(PageBg).safeDrawingPadding().padding(12.dp)) {
        // The header row appears when a title, a back action or both are given. With only onBack,
        // the title text is an empty string.
        if (title != null || onBack != null) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                if (onBack != null) TextButton(onClick = onBack, content = ComposableSingletonsComponents.returnLabel)
                Text(title.orEmpty(), color = TextMain, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            }
        }
        // weight(1f) gives the card all the height left under the header. The clip comes before
        // the background so the corners are rounded, and the 16dp padding is inside the card.
        Column(
            Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(24.dp)).background(SurfaceBg).padding(16.dp),
            content = content,
        )
    }
}

/**
 * A rounded white panel at 80% opacity that fills the width. The caller's modifier is applied
 * before the panel's own width, clip, background and padding.
 */
@Composable
fun CardBlock(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White.copy(alpha = 0.8f)).padding(14.dp),
        content = content,
    )
}

/**
 * One placeholder slot. While loading it shows a 28dp spinner above loadingText; otherwise it
 * shows only emptyText. Both cases have the same 48dp vertical padding.
 */
@Composable
fun EmptyOrLoading(loading: Boolean, loadingText: String, emptyText: String) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(28.dp), color = PinkDeep)
            Spacer(Modifier.height(10.dp))
        }
        Text(if (loading) loadingText else emptyText, color = TextMuted)
    }
}

/**
 * Fixed at 48dp high with a 24dp corner radius, so the ends are fully round. Only the enabled
 * colours are set, so enabled = false falls back to the Material default disabled colours.
 */
@Composable
fun PrimaryPillButton(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier.height(48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(24.dp),
        colors = ButtonDefaults.buttonColors(containerColor = PinkDeep, contentColor = TextMain),
    ) {
        Text(text, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Built on BasicTextField so the app draws its own white rounded box. The field is always
 * single-line, and the placeholder uses the same textAlign as the typed text so both line up.
 */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    textAlign: TextAlign = TextAlign.Start,
    visualTransformation: VisualTransformation = VisualTransformation.None,
) {
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = true,
        textStyle = TextStyle(color = TextMain, textAlign = textAlign, fontSize = MaterialTheme.typography.bodyLarge.fontSize),
        visualTransformation = visualTransformation,
        decorationBox = { field ->
            Box(
                Modifier.clip(RoundedCornerShape(16.dp)).background(Color.White).padding(horizontal = 16.dp, vertical = 14.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder shows only while value is empty. It is drawn before field(), so
                // the real input sits on top of it and keeps the cursor visible.
                if (value.isEmpty()) Text(placeholder, Modifier.fillMaxWidth(), color = TextMuted, textAlign = textAlign)
                field()
            }
        },
    )
}

/** An SVG icon from the app's assets (file:///android_asset/...). */
@Composable
fun AssetIcon(assetPath: String, contentDescription: String?, modifier: Modifier = Modifier) {
    AsyncImage(model = svgRequest(assetPath), contentDescription = contentDescription, modifier = modifier)
}

/**
 * Builds a Coil request that decodes with the SVG decoder. It reads LocalContext, which is why it
 * is itself a composable and can only be called from composition.
 */
@Composable
private fun svgRequest(assetPath: String) =
    ImageRequest.Builder(LocalContext.current).data(assetPath).decoderFactory(SvgDecoder.Factory()).build()

/** Shown when a reply was refused for an empty wallet: the credit rules and a close button. */
@Composable
fun InsufficientCreditsDialog(onDismiss: () -> Unit) {
    // Close is the only button, and both it and an outside tap call onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("积分不足") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("积分已用完，暂时无法继续聊天。", color = TextMain)
                ComposableSingletonsComponents.rulesContent()
            }
        },
        confirmButton = { TextButton(onClick = onDismiss, content = ComposableSingletonsComponents.closeLabel) },
    )
}
