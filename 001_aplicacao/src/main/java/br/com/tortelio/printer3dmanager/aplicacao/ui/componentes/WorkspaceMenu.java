/*
 * Builds a two-part side menu: a fixed-width rail of section buttons and a detail panel that lists
 * the items of one section at a time. The constructor fills the rail and the id-keyed section map,
 * then adds the panel; nothing is selected until select or showSelection is called. Selecting a
 * section rebuilds the item list, selecting an item highlights it and may run its action, and
 * items with inline content are only shown. The panel toggle animates the panel's preferred width
 * between PANEL_WIDTH and 0 with one shared Timeline.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.util.Duration;

import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;

/**
 * Menu lateral com trilho fixo de seções e painel retrátil com os itens da seção ativa.
 */
public final class WorkspaceMenu extends HBox {
    /**
     * The rail uses this value as min, pref and max width, so the HBox can never stretch or
     * squeeze it.
     */
    private static final double RAIL_WIDTH = 68;
    /**
     * Used both as the open width of the panel and as the fixed width of the detail inside it, so
     * the detail keeps its layout while the panel narrows.
     */
    private static final double PANEL_WIDTH = 294;
    /**
     * Every slide takes this full time, even when it starts from a half-open width.
     */
    private static final Duration SLIDE_DURATION = Duration.millis(200);

    private final VBox primarySections = new VBox(8);
    private final VBox secondarySections = new VBox(8);
    private final Label sectionTitle = new Label();
    private final Label sectionDescription = new Label();
    private final VBox itemList = new VBox(4);

    /**
     * Insertion order follows the list given to the constructor; ids must be unique across all
     * sections or construction fails.
     */
    private final Map<String, MenuSection> sections = new LinkedHashMap<>();
    private final Map<String, Button> sectionButtons = new LinkedHashMap<>();
    /**
     * Holds only the action items of the section on display; it is cleared and refilled whenever
     * the shown section changes.
     */
    private final Map<String, Button> itemButtons = new LinkedHashMap<>();
    private final Button panelToggle = new Button();
    private final StackPane panel = new StackPane();
    /**
     * One Timeline is reused for every toggle, so a new slide can stop the one still running.
     */
    private final Timeline slide = new Timeline();

    /**
     * Starts true to match the panel's initial preferred width of PANEL_WIDTH.
     */
    private boolean panelOpen = true;
    private String selectedSectionId;
    /**
     * Stays null when the chosen item has inline content, so no item button is highlighted.
     */
    private String selectedItemId;

    public record MenuItem(String id, String label, BootstrapIcons icon,
                           Runnable action, Node inlineContent) {
        public MenuItem(String id, String label, BootstrapIcons icon, Runnable action) {
            this(id, label, icon, action, null);
        }

        public MenuItem(String id, String label, BootstrapIcons icon, Node inlineContent) {
            this(id, label, icon, null, inlineContent);
        }

        public MenuItem {
            Objects.requireNonNull(id);
            Objects.requireNonNull(label);
            Objects.requireNonNull(icon);
            // Exactly one of the two must be set: with both null the test is true == true and it
            // throws, and with both set it is false == false and it also throws.
            if ((action == null) == (inlineContent == null)) {
                throw new IllegalArgumentException("O item deve possuir uma ação ou um conteúdo embutido");
            }
        }
    }

    public record MenuSection(String id, String title, String description,
                              BootstrapIcons icon, boolean secondary, List<MenuItem> items) {
        public MenuSection {
            Objects.requireNonNull(id);
            Objects.requireNonNull(title);
            Objects.requireNonNull(description);
            Objects.requireNonNull(icon);
            // List.copyOf fails on a null list or null element and leaves the section with an
            // unmodifiable snapshot, so later changes to the caller's list are not seen.
            items = List.copyOf(items);
            if (items.isEmpty()) {
                throw new IllegalArgumentException("A seção deve possuir ao menos um item");
            }
        }
    }

    public WorkspaceMenu(List<MenuSection> menuSections) {
        getStyleClass().add("workspace-menu");
        setFillHeight(true);

        // The rail is built first because it fills the sections map and section buttons that
        // select later looks up.
        Node rail = buildRail(menuSections);
        getChildren().addAll(rail, buildPanel());
    }

    private Node buildPanel() {
        panel.getChildren().add(buildDetail());
        panel.setAlignment(Pos.TOP_RIGHT);
        // Pinning min and max to the preferred size makes the HBox follow the animated prefWidth
        // exactly instead of keeping a minimum width.
        panel.setMinWidth(Region.USE_PREF_SIZE);
        panel.setPrefWidth(PANEL_WIDTH);
        panel.setMaxWidth(Region.USE_PREF_SIZE);
        // The clip follows the panel's size, and with TOP_RIGHT alignment the fixed-width detail
        // keeps its right edge in place, so its left part is cut off as the panel narrows.
        Rectangle clip = new Rectangle();
        clip.widthProperty().bind(panel.widthProperty());
        clip.heightProperty().bind(panel.heightProperty());
        panel.setClip(clip);
        // After a slide ends, visibility matches the final state, so a closed panel at width 0 is
        // hidden.
        slide.setOnFinished(event -> panel.setVisible(panelOpen));
        return panel;
    }

    private void setPanelOpen(boolean open) {
        // Repeated calls with the same state return early, which keeps the section buttons from
        // restarting the open slide.
        if (panelOpen == open) {
            return;
        }
        panelOpen = open;
        updatePanelToggle();
        // The panel is made visible before any slide, even a closing one, so the closing slide can
        // be seen.
        panel.setVisible(true);
        // The running slide is stopped before its key frames are replaced, so a toggle in
        // mid-slide starts from the current width.
        slide.stop();
        // Only the end value is given, so the Timeline starts from the width the panel has now:
        // for example, closing from 294 runs 294 to 0 over 200 ms.
        slide.getKeyFrames().setAll(
                new KeyFrame(SLIDE_DURATION, new KeyValue(panel.prefWidthProperty(), open
                        ? PANEL_WIDTH : 0)));
        slide.play();
    }

    private void updatePanelToggle() {
        String text = I18n.get(panelOpen ? "workspaceMenu.hidePanel"
                : "workspaceMenu.showPanel");
        panelToggle.setTooltip(new Tooltip(text));
        panelToggle.setAccessibleText(text);
    }

    private Node buildRail(List<MenuSection> menuSections) {
        ImageView brand = new ImageView(new Image(Objects.requireNonNull(
                WorkspaceMenu.class.getResource("/images/logo/icone-escuro-transparente-256.png"))
                .toExternalForm()));
        brand.setFitWidth(38);
        brand.setFitHeight(38);
        brand.setSmooth(true);

        primarySections.getStyleClass().add("workspace-menu-rail-items");
        secondarySections.getStyleClass().add("workspace-menu-rail-items");
        for (MenuSection section : menuSections) {
            // put returns the earlier section for a repeated id, so any repeat stops construction.
            if (sections.put(section.id(), section) != null) {
                throw new IllegalArgumentException("Seção de menu duplicada: " + section.id());
            }
            Button button = sectionButton(section);
            sectionButtons.put(section.id(), button);
            (section.secondary() ? secondarySections : primarySections)
                    .getChildren().add(button);
        }

        FontIcon toggleIcon = new FontIcon(BootstrapIcons.LAYOUT_SIDEBAR);
        toggleIcon.setIconSize(18);
        panelToggle.getStyleClass().add("workspace-menu-rail-button");
        panelToggle.setGraphic(toggleIcon);
        panelToggle.setMinSize(46, 36);
        panelToggle.setMaxSize(46, 36);
        panelToggle.setOnAction(event -> setPanelOpen(!panelOpen));
        // Sets the first tooltip and accessible text, since setPanelOpen only refreshes them when
        // the state changes.
        updatePanelToggle();

        Region spacer = new Region();
        VBox.setVgrow(spacer, Priority.ALWAYS);
        VBox rail = new VBox(16, brand, panelToggle, primarySections, spacer,
                secondarySections);
        rail.getStyleClass().add("workspace-menu-rail");
        rail.setAlignment(Pos.TOP_CENTER);
        rail.setMinWidth(RAIL_WIDTH);
        rail.setPrefWidth(RAIL_WIDTH);
        rail.setMaxWidth(RAIL_WIDTH);
        return rail;
    }

    private Button sectionButton(MenuSection section) {
        // When MarcaIcone.paraSecao gives no node for this id, the section's BootstrapIcons glyph
        // is used instead.
        Node icon = MarcaIcone.paraSecao(section.id(), 22);
        if (icon == null) {
            FontIcon fontIcon = new FontIcon(section.icon());
            fontIcon.setIconSize(18);
            icon = fontIcon;
        }
        Button button = new Button();
        button.getStyleClass().add("workspace-menu-rail-button");
        button.setGraphic(icon);
        button.setTooltip(new Tooltip(section.title()));
        button.setMinSize(46, 46);
        button.setPrefSize(46, 46);
        button.setMaxSize(46, 46);
        // A section click always opens the panel and selects the first item with its action run;
        // if that item is inline, nothing runs and no item is highlighted.
        button.setOnAction(event -> { setPanelOpen(true);
            select(section.id(), section.items().get(0).id(), true); });
        return button;
    }

    private Node buildDetail() {
        sectionTitle.getStyleClass().add("workspace-menu-title");
        sectionDescription.getStyleClass().add("workspace-menu-subtitle");
        sectionDescription.setWrapText(true);
        VBox header = new VBox(5, sectionTitle, sectionDescription);
        header.getStyleClass().add("workspace-menu-header");

        itemList.getStyleClass().add("workspace-menu-items");
        VBox detail = new VBox(header, itemList);
        detail.getStyleClass().add("workspace-menu-detail");
        // Fixed at PANEL_WIDTH so the content does not reflow while the panel's width animates.
        detail.setMinWidth(PANEL_WIDTH);
        detail.setPrefWidth(PANEL_WIDTH);
        detail.setMaxWidth(PANEL_WIDTH);
        return detail;
    }

    /** Seleciona um item e executa sua ação. */
    public void select(String sectionId, String itemId) {
        select(sectionId, itemId, true);
    }

    /** Atualiza o item ativo sem executar a ação. */
    public void showSelection(String sectionId, String itemId) {
        select(sectionId, itemId, false);
    }

    /**
     * An unknown section fails with a NullPointerException and an unknown item with an
     * IllegalArgumentException, both before any state changes.
     */
    private void select(String sectionId, String itemId, boolean runAction) {
        MenuSection section =
                Objects.requireNonNull(sections.get(sectionId), "Seção de menu inexistente: " + sectionId);
        MenuItem item = section.items().stream()
                .filter(candidate -> candidate.id().equals(itemId)).findFirst().orElseThrow(
                        () -> new IllegalArgumentException("Item de menu inexistente: " + itemId));

        // The title, description and item list are rebuilt only on a section change, so moving
        // between items of one section keeps the same buttons.
        if (!sectionId.equals(selectedSectionId)) {
            selectedSectionId = sectionId;
            sectionTitle.setText(section.title());
            sectionDescription.setText(section.description());
            rebuildItems(section);
        }
        // Inline items cannot be highlighted because they have no button, so they clear the
        // selected item instead.
        selectedItemId = item.action() == null ? null : itemId;
        updateSelectionStyles();
        // Styles are updated before the action runs, so the highlight is already shown by then.
        if (runAction && item.action() != null) {
            item.action().run();
        }
    }

    private void rebuildItems(MenuSection section) {
        // The old buttons must be dropped here, or updateSelectionStyles would keep styling
        // buttons from the previous section.
        itemButtons.clear();
        itemList.getChildren().clear();
        for (MenuItem item : section.items()) {
            // Inline items get a titled group holding their own node and no button, so they can
            // never be selected by a click.
            if (item.inlineContent() != null) {
                itemList.getChildren().add(inlineItem(item));
                continue;
            }
            Node icon = MarcaIcone.paraSecao(item.id(), 18);
            if (icon == null) {
                FontIcon fontIcon = new FontIcon(item.icon());
                fontIcon.setIconSize(17);
                icon = fontIcon;
            }
            Label label = new Label(item.label());
            HBox graphic = new HBox(12, icon, label);
            graphic.setAlignment(Pos.CENTER_LEFT);

            Button button = new Button();
            button.getStyleClass().add("workspace-menu-item-button");
            button.setGraphic(graphic);
            button.setMaxWidth(Double.MAX_VALUE);
            button.setOnAction(event -> select(section.id(), item.id(), true));
            // A repeated item id inside a section fails here, which only happens when that section
            // is first shown, not at construction.
            if (itemButtons.put(item.id(), button) != null) {
                throw new IllegalArgumentException("Item de menu duplicado na seção: " + item.id());
            }
            itemList.getChildren().add(button);
        }
    }

    private Node inlineItem(MenuItem item) {
        FontIcon icon = new FontIcon(item.icon());
        icon.setIconSize(17);
        Label label = new Label(item.label());
        HBox title = new HBox(10, icon, label);
        title.getStyleClass().add("workspace-menu-inline-title");
        title.setAlignment(Pos.CENTER_LEFT);

        VBox group = new VBox(2, title, item.inlineContent());
        group.getStyleClass().add("workspace-menu-inline-group");
        group.setMaxWidth(Double.MAX_VALUE);
        return group;
    }

    private void updateSelectionStyles() {
        // Each rail and item button is set active or not, so exactly the buttons matching the
        // stored ids end up highlighted.
        sectionButtons.forEach((id, button) -> setActive(button,
                "workspace-menu-rail-button-active", id.equals(selectedSectionId)));
        itemButtons.forEach((id, button) -> setActive(button,
                "workspace-menu-item-button-active", id.equals(selectedItemId)));
    }

    private void setActive(Button button, String styleClass, boolean active) {
        // Removing first means a button that is already active is not given the style class twice.
        button.getStyleClass().remove(styleClass);
        if (active) {
            button.getStyleClass().add(styleClass);
        }
    }
}
