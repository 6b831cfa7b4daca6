/*
 * Three onboarding screens built with Compose. The first two are horizontal snapping carousels,
 * one for role images and one for that image's personalities. The third asks for a name over the
 * chosen intro video or avatar. Each carousel keeps a saveable selected index and passes that
 * state object to its selection collector and its item content. A snapshotFlow works out which
 * visible item sits nearest the viewport center and feeds it to the collector. Tapping a dot, or
 * pressing the bottom button, reads or writes that same index. Each screen hands its result
 * outward only through its callback: onNext gets the selected item, and onSubmit gets the typed
 * name or a fallback role name.
 */
package com.garnovik.aifriend.ui.feature.onboarding

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.garnovik.aifriend.data.model.ImageListItem
import com.garnovik.aifriend.data.model.ImagePersonalityItem
import com.garnovik.aifriend.ui.component.AppBackdrop
import com.garnovik.aifriend.ui.component.AppPageCard
import com.garnovik.aifriend.ui.component.AppTextField
import com.garnovik.aifriend.ui.component.EmptyOrLoading
import com.garnovik.aifriend.ui.component.PrimaryPillButton
import com.garnovik.aifriend.ui.design.PinkDeep
import com.garnovik.aifriend.ui.design.SurfaceBg
import com.garnovik.aifriend.ui.design.TextMain
import com.garnovik.aifriend.ui.design.TextMuted
import com.garnovik.aifriend.ui.design.WebAssetRefs
import com.garnovik.aifriend.ui.media.LoopingVideo
import com.garnovik.aifriend.ui.media.VideoContentScale
import com.garnovik.aifriend.ui.media.mediaUrl
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

@Composable
fun RoleListScreen(images: List<ImageListItem>, loading: Boolean, onNext: (ImageListItem) -> Unit) {
    // The index lives in a saveable MutableIntState, so it survives configuration changes. The
    // state object itself, not just its value, goes to the collector and to each item's content so
    // they share one source.
    val selectedIndexState = rememberSaveable { mutableIntStateOf(0) }
    var selectedIndex by selectedIndexState
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val snapBehavior = rememberSnapFlingBehavior(listState)
    // getOrNull gives null when the list is empty or the index is stale, and that null disables
    // the bottom button.
    val selected = images.getOrNull(selectedIndex)

    // Keyed on size, so it reruns when the list changes. A saved index of 5 against three images
    // resets to 0, while an empty list leaves the index untouched.
    LaunchedEffect(images.size) {
        if (images.isNotEmpty() && selectedIndex !in images.indices) selectedIndex = 0
    }
    LaunchedEffect(listState, images.size) {
        // Select the item whose center is closest to the viewport center.
        snapshotFlow {
            val layout = listState.layoutInfo
            // The midpoint of the viewport in pixels. For a start of 0 and an end of 400 the
            // center is 200.
            val center = (layout.viewportStartOffset + layout.viewportEndOffset) / 2
            // Each visible item is scored by how far its own center is from the viewport center.
            // An item at offset 150 with size 120 has its center at 210, so it scores 10, and the
            // lowest score wins.
            layout.visibleItemsInfo
                .minByOrNull { item -> kotlin.math.abs(item.offset + item.size / 2 - center) }
                ?.index ?: selectedIndex
        }
            .distinctUntilChanged()
            .collect(RoleListSelectionCollector(images, selectedIndexState))
    }

    AppPageCard {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // Layout adapts at 340dp width and 620dp height. Narrow screens get a smaller title
            // and tighter spacing, and short screens get smaller gaps.
            val compact = maxWidth < 340.dp
            val shortScreen = maxHeight < 620.dp
            // Example: a maxWidth of 360dp is not compact, so the width is 0.94 × 360 = 338.4dp,
            // inside 252–380. A maxWidth of 250dp is compact, so 0.96 × 250 = 240dp is raised to
            // 252dp.
            val cardWidth = (maxWidth * if (compact) 0.96f else 0.94f).coerceIn(252.dp, 380.dp)
            // Half the leftover width, used as content padding so the first and last cards can
            // scroll to the center. When the card is wider than the screen, as in the 252dp case,
            // the inset clamps to 0.
            val sideInset = ((maxWidth - cardWidth) / 2).coerceAtLeast(0.dp)
            val cardSpacing = if (compact) 8.dp else 10.dp
            val titleTopGap = if (shortScreen) 10.dp else 16.dp
            val listBottomGap = if (shortScreen) 8.dp else 12.dp
            val buttonTopGap = if (shortScreen) 10.dp else 14.dp
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    "左右滑动选择您的伴侣",
                    modifier = Modifier.fillMaxWidth(),
                    style = if (compact) MaterialTheme.typography.titleMedium else MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(titleTopGap))
                // With no images, only the loading or empty placeholder shows. No dots are drawn,
                // and the button below stays disabled because selected is null.
                if (images.isEmpty()) {
                    EmptyOrLoading(loading, "正在加载形象列表...", "暂无可用形象")
                } else {
                    LazyRow(
                        Modifier.weight(1f).fillMaxWidth(),
                        state = listState,
                        contentPadding = PaddingValues(horizontal = sideInset, vertical = 0.dp),
                        horizontalArrangement = Arrangement.spacedBy(cardSpacing),
                        flingBehavior = snapBehavior
                    ) {
                        items(
                            images.size,
                            RoleListItemKey({ (it as ImageListItem).id }, images),
                            RoleListContentType(RoleListNullContentType, images),
                        ) { index ->
                            with(RoleImageItem(images, images, cardWidth, selectedIndexState)) { invoke(index) }
                        }
                    }
                    Spacer(Modifier.height(listBottomGap))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        // One dot per image, in list order. The selected dot is drawn at 9dp in
                        // PinkDeep, the others at 8dp.
                        images.forEachIndexed { index, _ ->
                            Box(
                                Modifier
                                    .padding(4.dp)
                                    .size(if (index == selectedIndex) 9.dp else 8.dp)
                                    .clip(CircleShape)
                                    .background(if (index == selectedIndex) PinkDeep else Color(0xFFE8E2E4))
                                    .clickable {
                                        // The index is set before the scroll is launched, so the
                                        // tapped dot is highlighted at once while the list
                                        // animates.
                                        selectedIndex = index
                                        // The scroll runs in the screen's coroutine scope, because
                                        // a click handler cannot suspend.
                                        scope.launch { scrollRoleListToItem(listState, index) }
                                    }
                            )
                        }
                    }
                }
                Spacer(Modifier.height(buttonTopGap))
                // The let guard means a tap with nothing selected calls nothing, on top of the
                // disabled state.
                OnboardingBottomButton("下一步 选择性格", selected != null) { selected?.let(onNext) }
            }
        }
    }
}

@Composable
fun PersonalityScreen(
    image: ImageListItem?,
    personalities: List<ImagePersonalityItem>,
    loading: Boolean,
    onBack: () -> Unit,
    onNext: (ImagePersonalityItem) -> Unit
) {
    // Same saveable index pattern as the role list, kept separately for personalities.
    val selectedIndexState = rememberSaveable { mutableIntStateOf(0) }
    var selectedIndex by selectedIndexState
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val snapBehavior = rememberSnapFlingBehavior(listState)
    val selected = personalities.getOrNull(selectedIndex)

    // Resets an out-of-range index to 0 when the personality list changes size, and leaves it
    // alone when the list is empty.
    LaunchedEffect(personalities.size) {
        if (personalities.isNotEmpty() && selectedIndex !in personalities.indices) selectedIndex = 0
    }
    LaunchedEffect(listState, personalities.size) {
        // Select the item whose center is closest to the viewport center.
        snapshotFlow {
            val layout = listState.layoutInfo
            // Same nearest-to-center selection as the role list, applied to the personality row.
            val center = (layout.viewportStartOffset + layout.viewportEndOffset) / 2
            layout.visibleItemsInfo
                .minByOrNull { visibleItem -> kotlin.math.abs(visibleItem.offset + visibleItem.size / 2 - center) }
                ?.index ?: selectedIndex
        }
            .distinctUntilChanged()
            .collect(PersonalitySelectionCollector(personalities, selectedIndexState))
    }

    AppBackdrop(false, WebAssetRefs.NormalBackgroundSvg) {
        // Start position and running distance for the edge swipe. They are remembered outside
        // BoxWithConstraints and handed to the swipe handler together with onBack.
        val edgeSwipeStartX = remember { mutableStateOf<Float?>(null) }
        val edgeSwipeDistance = remember { mutableStateOf(0f) }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val compact = maxWidth < 340.dp
            val shortScreen = maxHeight < 620.dp
            // Narrower cards than on the role list. Example: at a width of 400dp, 0.82 × 400 =
            // 328dp, inside 280–340. At 300dp the width is compact, so 0.86 × 300 = 258dp is
            // raised to 280dp.
            val cardWidth = (maxWidth * if (compact) 0.86f else 0.82f).coerceIn(280.dp, 340.dp)
            val sideInset = ((maxWidth - cardWidth) / 2).coerceAtLeast(0.dp)
            val cardSpacing = if (compact) 10.dp else 14.dp
            val buttonTopGap = if (shortScreen) 16.dp else 24.dp
            // Swipe right from the left edge to go back. Keying on onBack restarts the detector
            // when the callback changes.
            Column(
                Modifier
                    .fillMaxSize()
                    .pointerInput(onBack, PersonalityEdgeSwipeHandler(edgeSwipeStartX, edgeSwipeDistance, onBack))
                    .padding(vertical = 32.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("给 TA 配置专属性格", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(8.dp))
                Text("选择你喜欢的陪伴风格", color = TextMuted)
                Spacer(Modifier.height(buttonTopGap))
                if (personalities.isEmpty()) {
                    // The weighted Box fills the space the row would take, so the placeholder is
                    // centered and the button stays at the bottom.
                    Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        EmptyOrLoading(loading, "正在加载性格列表...", "该形象暂无可用性格")
                    }
                } else {
                    LazyRow(
                        Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                        state = listState,
                        contentPadding = PaddingValues(horizontal = sideInset, vertical = 0.dp),
                        horizontalArrangement = Arrangement.spacedBy(cardSpacing),
                        flingBehavior = snapBehavior
                    ) {
                        items(
                            personalities.size,
                            PersonalityItemKey({ it.id }, personalities),
                            PersonalityItemContentType(PersonalityItemNullContentType, personalities),
                        ) { index ->
                            PersonalityItemContent(personalities, personalities, image, cardWidth, selectedIndexState, scope, listState).invoke(this, index)
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
                // As on the role list, the button is disabled and the click does nothing while no
                // personality is selected.
                OnboardingBottomButton("下一步 命名设置", selected != null) { selected?.let(onNext) }
            }
        }
    }
}

@Composable
fun NamingScreen(
    image: ImageListItem?,
    personality: ImagePersonalityItem?,
    personalityName: String,
    submitting: Boolean,
    onBack: () -> Unit,
    onSubmit: (String) -> Unit
) {
    // The typed name is saveable, so it survives recreation. It starts empty, which makes submit
    // fall back to roleName.
    var name by rememberSaveable { mutableStateOf("") }
    // The fallback name is used both as the media's content description and as the submitted name
    // when the field is blank.
    val roleName = image?.name ?: "Daiyan"
    // The personality's intro video wins, then the image's. A blank URL counts as missing, and if
    // both are missing the avatar image is shown instead.
    val videoUrl = personality?.introVideoUrl?.takeIf { it.isNotBlank() } ?: image?.introVideoUrl?.takeIf { it.isNotBlank() }
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current

    // Keyed on Unit, so it runs once when the screen enters composition. It focuses the field and
    // asks for the keyboard, which may be null on some hosts.
    LaunchedEffect(Unit) {
        focusRequester.requestFocus()
        keyboardController?.show()
    }

    // imePadding lifts the card's content above the on-screen keyboard opened above.
    AppPageCard(modifier = Modifier.imePadding()) {
        val edgeSwipeStartX = remember { mutableStateOf<Float?>(null) }
        val edgeSwipeDistance = remember { mutableStateOf(0f) }
        // The media area takes all height left over after the field and button, and it also hosts
        // the edge-swipe back gesture.
        Box(
            Modifier
                .weight(1f)
                .fillMaxWidth()
                // Swipe right from the left edge to go back.
                .pointerInput(onBack, NamingEdgeSwipeHandler(edgeSwipeStartX, edgeSwipeDistance, onBack)),
            contentAlignment = Alignment.Center
        ) {
            if (videoUrl != null) {
                LoopingVideo(videoUrl, Modifier.fillMaxWidth().fillMaxHeight().padding(top = 42.dp))
            } else {
                AsyncImage(
                    model = mediaUrl(image?.avatarUrl),
                    contentDescription = roleName,
                    modifier = Modifier.fillMaxWidth().fillMaxHeight().padding(top = 42.dp),
                    contentScale = ContentScale.Fit
                )
            }
            // A vertical gradient that is solid at the top and bottom and nearly clear in the
            // middle. It blends the media edges into the background and keeps the title readable.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        listOf(
                            SurfaceBg,
                            SurfaceBg.copy(alpha = .08f),
                            SurfaceBg
                        )
                    )
                )
            )
            Text("给 TA 取个名字吧", Modifier.align(Alignment.TopCenter), color = TextMain, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        AppTextField(
            value = name,
            onValueChange = { name = it.take(12) },
            placeholder = "请输入 TA 的名字吧",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 28.dp)
                .height(52.dp)
                .focusRequester(focusRequester),
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(14.dp))
        // While submitting, the label changes and the button is disabled, so onSubmit cannot fire
        // again until submitting turns false.
        OnboardingBottomButton(if (submitting) "正在进入..." else "确认并进入对话", !submitting) {
            // A blank or whitespace-only name, such as "   ", submits roleName instead.
            onSubmit(name.ifBlank { roleName })
        }
    }
}

/**
 * Shared bottom action for all three screens: a full-width pill button inset 28dp on each side.
 */
@Composable
fun OnboardingBottomButton(text: String, enabled: Boolean, onClick: () -> Unit) {
    PrimaryPillButton(
        text,
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 28.dp),
        enabled = enabled,
        onClick = onClick
    )
}

/**
 * Role carousel card, clipped to rounded corners and as tall as the row. A non-blank intro video
 * plays muted and auto-playing, cropped to fill; otherwise the avatar is loaded and cropped.
 */
@Composable
fun RoleImageCard(image: ImageListItem, active: Boolean, cardWidth: Dp, onClick: () -> Unit) {
    Box(
        Modifier
            .width(cardWidth)
            .fillMaxHeight()
            .clip(RoundedCornerShape(20.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        if (image.introVideoUrl.isNotBlank()) {
            LoopingVideo(
                image.introVideoUrl,
                Modifier.fillMaxSize(),
                muted = true,
                autoPlay = true,
                contentScale = VideoContentScale.Cover
            )
        } else {
            AsyncImage(
                model = mediaUrl(image.avatarUrl),
                contentDescription = image.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * Personality carousel card: a translucent white card with a white border, holding a 9:16 media
 * frame above the name and description.
 */
@Composable
fun PersonalityCard(image: ImageListItem?, item: ImagePersonalityItem, active: Boolean, cardWidth: Dp, onClick: () -> Unit) {
    Card(
        Modifier
            .width(cardWidth)
            .fillMaxHeight()
            .border(1.dp, Color.White, RoundedCornerShape(20.dp))
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = .41f)),
        elevation = CardDefaults.cardElevation(0.dp)
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 28.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A blank item URL counts as absent, as on the naming screen, so the image's video
            // shows.
            val videoUrl = item.introVideoUrl?.takeIf { it.isNotBlank() } ?: image?.introVideoUrl
            Box(
                Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center
            ) {
                BoxWithConstraints(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // 0.5625 is 9/16, so a 9:16 box this wide fills the full height. With
                    // maxHeight 400dp the width is 225dp; if maxWidth is only 200dp, the width
                    // becomes 200dp and the height shrinks to about 356dp.
                    val mediaWidth = (maxHeight * 0.5625f).coerceAtMost(maxWidth)
                    Box(
                        Modifier
                            .width(mediaWidth)
                            .aspectRatio(9f / 16f)
                            .clip(RoundedCornerShape(20.dp))
                            .background(Color.White),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // isNullOrBlank also covers the image's video, which is taken unfiltered
                        // in the fallback above, so a blank image URL still falls through to the
                        // avatar.
                        if (!videoUrl.isNullOrBlank()) {
                            LoopingVideo(
                                videoUrl,
                                Modifier.fillMaxSize(),
                                muted = true,
                                autoPlay = true,
                                contentScale = VideoContentScale.Fit
                            )
                        } else {
                            // The avatar always comes from the image, because a personality item
                            // provides no picture of its own here.
                            AsyncImage(
                                model = mediaUrl(image?.avatarUrl),
                                contentDescription = item.name,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Fit
                            )
                        }
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            Text(item.name, color = TextMain, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Normal)
            Spacer(Modifier.height(8.dp))
            // A null description shows as empty text. Long text is cut at four lines with an
            // ellipsis, so the media frame keeps its space.
            Text(
                item.description.orEmpty(),
                color = TextMuted,
                lineHeight = MaterialTheme.typography.bodyMedium.lineHeight,
                maxLines = 4,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
