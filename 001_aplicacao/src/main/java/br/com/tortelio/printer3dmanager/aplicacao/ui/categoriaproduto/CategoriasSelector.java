/*
 * Builds a multi-select category picker made of a text field, a popup list of suggestions under
 * it, and a row of chips for the chosen categories. Categories load from the listing use case into
 * categoriasDisponiveis. Every text, focus or selection change calls refreshSuggestions, which
 * rebuilds categoriasFiltradas from that list minus the chosen ones. When the typed name matches
 * no known category, it also puts a synthetic create entry first. Choosing an entry goes through
 * addCategoria, which either records it in selecionadas and redraws the chips, or saves a new
 * category and publishes a change event. The popup is anchored under the field and repositioned
 * whenever the window moves or resizes, and callers read and write the selection as category ids.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.categoriaproduto;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.domain.configuracao.CategoriaProduto;
import br.com.tortelio.printer3dmanager.domain.configuracao.events.CategoriasProdutoChangedEvent;
import br.com.tortelio.printer3dmanager.usecase.produto.categoria.ListarCategoriaProdutoUseCase;
import br.com.tortelio.printer3dmanager.usecase.produto.categoria.SalvarCategoriaProdutoUseCase;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PopupControl;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import lombok.extern.slf4j.Slf4j;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;

/**
 * Spring-managed component, so the container builds each instance with its use cases and event
 * publisher injected. All methods touch JavaFX nodes, which JavaFX requires be done on the FX
 * application thread once they are in a live scene.
 */
@Slf4j
@Component
public class CategoriasSelector extends VBox {

    // Id of the synthetic "create new category" suggestion
    private static final UUID CREATE_OPTION_ID =
        new UUID(0L, 0L);
    /**
     * Source of the full category list, read on construction and whenever reloadCategorias is
     * called.
     */
    private final ListarCategoriaProdutoUseCase
            listarUseCase;
    /**
     * Persists categories typed by the user; the value it returns, not the object passed in, is
     * what gets stored and selected.
     */
    private final SalvarCategoriaProdutoUseCase
            salvarUseCase;
    private final TextField input = new TextField();
    private final FlowPane chipsPane = new FlowPane();
    /**
     * Shown inside popup. Its items are categoriasFiltradas, so changing that list changes the
     * popup contents directly.
     */
    private final ListView<CategoriaProduto>
            suggestionsList = new ListView<>();
    /**
     * Floating window for the suggestions; configurePopup replaces its scene root with a styled
     * BorderPane.
     */
    private final PopupControl popup =
        new PopupControl();
    /**
     * Every known category, in the order the listing use case returns it, or sorted by lowercase
     * name after a save.
     */
    private final ObservableList<CategoriaProduto> categoriasDisponiveis =
        FXCollections.observableArrayList();
    /**
     * Visible suggestions: categoriasDisponiveis minus the selected ones, filtered by the typed
     * text and sorted, with the create entry possibly at index 0.
     */
    private final ObservableList<CategoriaProduto> categoriasFiltradas =
        FXCollections.observableArrayList();

    /**
     * Chosen categories keyed by id. Insertion order fixes the chip order, the order of
     * getSelectedIds and which chip removeLastChip drops.
     */
    private final LinkedHashMap<UUID, CategoriaProduto> selecionadas =
        new LinkedHashMap<>();
    /**
     * Not null-checked, unlike the use cases; only used after a successful save.
     */
    private final ApplicationEventPublisher publisher;

    /**
     * Repositions the popup when the followed window moves or resizes.
     */
    private final ChangeListener<Number> windowGeometryListener =
        (a, b, c) -> relocatePopup();

    /**
     * Moves the geometry listener from the previous window to the current one.
     */
    private final ChangeListener<Window> windowListener =
        (o, ow, nw) -> {
            if (ow != null) {
                ow.xProperty().removeListener(windowGeometryListener);
                ow.yProperty().removeListener(windowGeometryListener);
                ow.widthProperty().removeListener(windowGeometryListener);
                ow.heightProperty().removeListener(windowGeometryListener);
            }
            if (nw != null) {
                nw.xProperty().addListener(windowGeometryListener);
                nw.yProperty().addListener(windowGeometryListener);
                nw.widthProperty().addListener(windowGeometryListener);
                nw.heightProperty().addListener(windowGeometryListener);
            }
        };

    /**
     * Order matters: the nodes and popup must exist before the listeners are attached.
     * reloadCategorias runs last, so its first refreshSuggestions fills a list already bound to
     * suggestionsList.
     */
    public CategoriasSelector(ListarCategoriaProdutoUseCase listarUseCase, SalvarCategoriaProdutoUseCase salvarUseCase, ApplicationEventPublisher publisher) {
        this.listarUseCase = Objects.requireNonNull(listarUseCase);
        this.salvarUseCase = Objects.requireNonNull(salvarUseCase);
        this.publisher = publisher;

        getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());

        setSpacing(6);

        buildUI();
        configurePopup();
        configureBehavior();

        reloadCategorias();
    }

    private void buildUI() {
        input.setPromptText(I18n.get("categoriasSelector.inputPrompt"));
        input.setMaxWidth(Double.MAX_VALUE);

        chipsPane.setHgap(8);
        chipsPane.setVgap(8);
        chipsPane.setAlignment(Pos.CENTER_LEFT);
        chipsPane.setPadding(javafx.geometry.Insets.EMPTY);
        // Starting wrap width, replaced by the width listener below once the selector is laid out.
        chipsPane.setPrefWrapLength(500);

        getChildren().setAll(input, chipsPane);
        setFillWidth(true);

        // Keeps chips wrapping at the control's own width, never below 220. For example, a width
        // of 150 gives a wrap length of 220, and 640 gives 640.
        widthProperty().addListener((obs, oldW, newW) -> {
            if (newW != null) {
                chipsPane.setPrefWrapLength(
                    Math.max(220, newW.doubleValue())
                );
            }
        });
    }

    private void configurePopup() {
        suggestionsList.setItems(categoriasFiltradas);
        suggestionsList.setPrefHeight(180);
        suggestionsList.setMaxHeight(180);

        // Cells show only the name inside a padded HBox. The create entry displays the same way,
        // since its nome holds the localized create label.
        suggestionsList.setCellFactory(lv ->
                new ListCell<>() {
                    @Override
                    protected void updateItem(
                            CategoriaProduto item,
                            boolean empty
                    ) {
                        super.updateItem(item, empty);

                        // Cells are reused, so empty ones must clear both graphic and text or they
                        // would keep showing an earlier item.
                        if (empty || item == null) {
                            setGraphic(null);
                            setText(null);
                            return;
                        }

                        Label nome =
                            new Label(item.nome());

                        nome.setMaxWidth(Double.MAX_VALUE);

                        HBox row = new HBox(nome);

                        row.setAlignment(
                                Pos.CENTER_LEFT
                        );

                        row.setPadding(
                                new Insets(
                                        6,
                                        8,
                                        6,
                                        8
                                )
                        );

                        setGraphic(row);
                    }
                });

        BorderPane popupRoot =
            new BorderPane(
                suggestionsList
            );

        popupRoot.setStyle(
                "-fx-background-color: white;"
                + "-fx-border-color: #ced4da;"
                + "-fx-border-radius: 6;"
                + "-fx-background-radius: 6;"
        );

        // PopupControl has its own scene, and setting its root is what puts the list into the
        // popup.
        popup.getScene().setRoot(
                popupRoot
        );

        // Auto-hide closes the popup on clicks outside it; auto-fix lets JavaFX shift it to stay
        // on screen.
        popup.setAutoHide(true);
        popup.setAutoFix(true);
        popup.setHideOnEscape(true);
    }

    private void configureBehavior() {
        // Each text change rebuilds the suggestions. The popup opens only while the field has
        // focus, so text set while the field is unfocused does not open it.
        input.textProperty()
                .addListener(
                        (obs, oldV, newV) -> {
                            refreshSuggestions(
                                    newV
                            );

                            if (
                                    input.isFocused()
                                    && (
                                    !categoriasFiltradas.isEmpty()
                                    || canCreate(newV)
                            )
                            ) {
                                showPopup();
                            } else {
                                // Hides only when the text is blank and nothing matches. A
                                // non-empty filter with no matches leaves an already open popup as
                                // it is.
                                hidePopupIfEmpty();
                            }
                        }
                );

        // Clicking the field reopens a popup that was auto-hidden, without waiting for a focus
        // change.
        input.setOnMouseClicked(
                e -> {
                    refreshSuggestions(
                            input.getText()
                    );

                    if (
                            !categoriasFiltradas.isEmpty()
                            || canCreate(
                                input.getText()
                            )
                    ) {
                        showPopup();
                    }
                }
        );

        input.focusedProperty()
                .addListener(
                        (obs, oldV, focused) -> {
                            if (focused) {
                                refreshSuggestions(
                                        input.getText()
                                );

                                if (
                                        !categoriasFiltradas.isEmpty()
                                        || canCreate(
                                            input.getText()
                                    )
                                ) {
                                    showPopup();
                                }
                            } else {
                                // Deferred so that focus has settled first. When focus moves from
                                // the field into the suggestion list, the list is already focused
                                // when the check runs, so the popup stays open.
                                Platform.runLater(
                                        this::hidePopupIfFocusLost
                                );
                            }
                        }
                );

        input.setOnKeyPressed(
                e -> {
                    // Down arrow moves keyboard focus into the list and selects its first row,
                    // which is the create entry whenever one is offered.
                    if (
                            e.getCode()
                            == KeyCode.DOWN
                    ) {
                        if (!popup.isShowing()) {
                            showPopup();
                        }

                        suggestionsList.requestFocus();
                        suggestionsList.getSelectionModel().selectFirst();

                        e.consume();
                        return;
                    }

                    if (
                            e.getCode()
                            == KeyCode.ENTER
                    ) {
                        // Enter in the field uses the list's current selection if there is one,
                        // which may remain from an earlier arrow key or click. Otherwise it falls
                        // back to the typed text.
                        CategoriaProduto selected =
                            suggestionsList.getSelectionModel()
                                .getSelectedItem();

                        if (selected != null) {
                            addCategoria(selected);
                        } else {
                            handleCreateOrAddFromTypedText();
                        }

                        e.consume();
                        return;
                    }

                    // Backspace on an empty field removes the most recently added chip; with text
                    // present the key edits normally.
                    if (
                            e.getCode()
                            == KeyCode.BACK_SPACE
                            && input.getText().isEmpty()
                    ) {
                        removeLastChip();
                        e.consume();
                    }
                }
        );

        // A single click adds the entry at once; the selection is read after the click has updated
        // it.
        suggestionsList.setOnMouseClicked(
                e -> {
                    if (
                            e.getClickCount()
                            == 1
                    ) {
                        CategoriaProduto selected =
                            suggestionsList.getSelectionModel()
                                .getSelectedItem();

                        if (selected != null) {
                            addCategoria(
                                    selected
                            );
                        }
                    }
                }
        );

        // Enter here resolves the same way as Enter in the field. Escape closes the popup and
        // returns focus to the field so typing can continue.
        suggestionsList.setOnKeyPressed(
                e -> {
                    if (
                            e.getCode()
                            == KeyCode.ENTER
                    ) {
                        CategoriaProduto selected =
                            suggestionsList.getSelectionModel()
                                .getSelectedItem();

                        if (selected != null) {
                            addCategoria(
                                    selected
                            );
                        } else {
                            handleCreateOrAddFromTypedText();
                        }

                        e.consume();
                        return;
                    }

                    if (
                            e.getCode()
                            == KeyCode.ESCAPE
                    ) {
                        popup.hide();

                        input.requestFocus();

                        e.consume();
                    }
                }
        );

        // The popup is placed in screen coordinates, so it must follow the window. Once the
        // selector is in a scene with a window, every change to that window's position or size
        // repositions the popup. Listeners move with the scene and window, so only the current
        // window is followed.
        sceneProperty().addListener(
                (obs, oldScene, newScene) -> {
                    if (oldScene != null) {
                        oldScene.windowProperty().removeListener(windowListener);
                        windowListener.changed(null, oldScene.getWindow(), null);
                    }
                    if (newScene != null) {
                        newScene.windowProperty().addListener(windowListener);
                        windowListener.changed(null, null, newScene.getWindow());
                    }
                }
        );
    }

    /**
     * Public so callers can pull in categories changed elsewhere. Any failure from the use case is
     * only logged, leaving the previous list and suggestions untouched.
     */
    public void reloadCategorias() {
        try {
            List<CategoriaProduto> categorias =
                listarUseCase.listar();

            categoriasDisponiveis.setAll(
                    categorias
            );

            refreshSuggestions(
                    input.getText()
            );
        } catch (Exception ex) {
            log.error(
                    "Erro ao carregar categorias",
                    ex
            );
        }
    }

    /**
     * Matching is a case-insensitive substring test on the trimmed text using Locale.ROOT, so
     * results don't depend on the default locale. For example, " imp " matches "Impressão" and
     * "Peças Impressas" but not "Filamento". Null or blank text matches every category not already
     * selected.
     */
    private void refreshSuggestions(String text) {
        String filtro =
            text == null
                ? ""
                : text.trim().toLowerCase(
                        Locale.ROOT
                );

        List<CategoriaProduto> filtradas =
            categoriasDisponiveis.stream()
                .filter(
                        c ->
                                !selecionadas.containsKey(
                                        c.id()
                                )
                )
                .filter(
                        c ->
                                filtro.isBlank()
                                || c.nome()
                                    .toLowerCase(
                                            Locale.ROOT
                                    )
                                    .contains(
                                            filtro
                                    )
                )
                .sorted(
                        Comparator.comparing(
                                c -> c.nome().toLowerCase(Locale.ROOT)
                        )
                )
                .collect(
                        Collectors.toList()
                );

        // setAll replaces the whole list in one change, so the bound ListView receives a single
        // update.
        categoriasFiltradas.setAll(
                filtradas
        );

        // canCreate receives the raw text and trims it itself.
        if (
                canCreate(
                    text
                )
        ) {
            String nomeDigitado =
                text.trim();

            // The create entry always goes first, so Down followed by Enter creates the typed
            // name. Its nome is the localized prompt rather than the name, which is why saving
            // rereads the field.
            categoriasFiltradas.add(
                    0,
                    new CategoriaProduto(
                            CREATE_OPTION_ID,
                            I18n.get(
                                    "categoriasSelector.createOption",
                                    nomeDigitado
                            )
                    )
            );
        }
    }

    /**
     * True only for non-blank text whose trimmed form equals no known category name, ignoring case
     * and surrounding spaces. For example, with "PLA" known, " pla " gives false and "PLA+" gives
     * true. It checks all known categories, whether selected or not.
     */
    private boolean canCreate(String text) {
        if (
                text == null
                || text.isBlank()
        ) {
            return false;
        }

        String nome =
            text.trim();

        return categoriasDisponiveis.stream()
            .noneMatch(
                    c ->
                            c.nome()
                                .trim()
                                .equalsIgnoreCase(
                                        nome
                                )
            );
    }

    /**
     * Resolution order is the selected create entry, then any other selected entry, then the raw
     * text if it names no known category. If the text exactly matches an existing category and
     * nothing is selected, nothing happens.
     */
    private void handleCreateOrAddFromTypedText() {
        CategoriaProduto selected =
            suggestionsList.getSelectionModel()
                .getSelectedItem();

        if (isCreateOption(selected)) {
            salvarCategoriaDigitada();
            return;
        }

        if (selected != null) {
            addCategoria(selected);
            return;
        }

        if (
                canCreate(
                    input.getText()
                )
        ) {
            salvarCategoriaDigitada();
        }
    }

    /**
     * Takes the name from the field rather than the create entry, because that entry holds display
     * text. The name is trimmed, and a blank name is ignored.
     */
    private void salvarCategoriaDigitada() {
        String nome =
            input.getText() == null
                ? ""
                : input.getText().trim();

        if (nome.isBlank()) {
            return;
        }

        try {
            // A fresh random id is sent, but the object returned by the use case is the one stored
            // and selected.
            CategoriaProduto nova =
                salvarUseCase.salvar(
                        new CategoriaProduto(
                                UUID.randomUUID(),
                                nome
                        )
                );

            categoriasDisponiveis.add(
                    nova
            );

            // Re-sorting by lowercase name places the appended category in order.
            categoriasDisponiveis.sort(
                    Comparator.comparing(
                            c -> c.nome().toLowerCase(Locale.ROOT)
                    )
            );

            // addCategoria clears the field and refreshes the suggestions, so the new category
            // drops out of the popup as selected.
            addCategoria(
                    nova
            );

            // Published only after the save and the local updates succeed, carrying the new id.
            publisher.publishEvent(
                    new CategoriasProdutoChangedEvent(
                            nova.id()
                    )
            );
        } catch (Exception ex) {
            // Errors are reported through Alerts.showError anchored to this node. If the save
            // itself throws, nothing is added or selected.
            Alerts.showError(
                    this,
                    I18n.get(
                            "categoriasSelector.saveError"
                    ),
                    ex
            );
        }
    }

    /**
     * Central path for any chosen suggestion. Null is ignored, the create entry is diverted to
     * saving, and an id already selected is a no-op, so a category appears at most once.
     */
    private void addCategoria(CategoriaProduto categoria) {
        if (categoria == null) {
            return;
        }

        if (
                isCreateOption(
                    categoria
                )
        ) {
            salvarCategoriaDigitada();
            return;
        }

        if (
                selecionadas.containsKey(
                        categoria.id()
                )
        ) {
            return;
        }

        selecionadas.put(
                categoria.id(),
                categoria
        );

        renderChips();

        // Clearing the field fires the text listener; refreshSuggestions("") then rebuilds the
        // full remaining list.
        input.clear();

        refreshSuggestions(
                ""
        );

        input.requestFocus();

        // Deferred so the focus request and list updates settle before showing. The popup reopens
        // only while unselected categories remain.
        Platform.runLater(
                () -> {
                    if (!categoriasFiltradas.isEmpty()) {
                        showPopup();
                    } else {
                        popup.hide();
                    }
                }
        );
    }

    /**
     * reopenPopup is true for keyboard removal, where typing continues in the field, and false for
     * a chip's own remove callback.
     */
    private void removeCategoria(
            UUID categoriaId,
            boolean reopenPopup
    ) {
        if (categoriaId == null) {
            return;
        }

        selecionadas.remove(
                categoriaId
        );

        renderChips();

        refreshSuggestions(
                input.getText()
        );

        if (reopenPopup) {
            input.requestFocus();

            Platform.runLater(
                    () -> {
                        if (
                                !categoriasFiltradas.isEmpty()
                                || canCreate(
                                    input.getText()
                            )
                        ) {
                            showPopup();
                        }
                    }
            );
        }
    }

    /**
     * The keys are walked to the end because the last key is the most recently added category.
     */
    private void removeLastChip() {
        if (selecionadas.isEmpty()) {
            return;
        }

        UUID lastKey = null;

        for (
                UUID id
                : selecionadas.keySet()
        ) {
            lastKey = id;
        }

        if (lastKey != null) {
            removeCategoria(
                    lastKey,
                    true
            );
        }
    }

    /**
     * Rebuilds every chip from scratch in selection order. Each chip gets a callback that removes
     * its category by id without reopening the popup.
     */
    private void renderChips() {
        chipsPane.getChildren()
                .clear();

        for (
                CategoriaProduto categoria
                : selecionadas.values()
        ) {
            chipsPane.getChildren()
                    .add(
                            new CategoriaChip(
                                    categoria,
                                    () ->
                                            removeCategoria(
                                                    categoria.id(),
                                                    false
                                            )
                            )
                    );
        }
    }

    /**
     * Does nothing until the selector sits in a window, since the popup needs an owner window and
     * screen bounds.
     */
    private void showPopup() {
        if (
                getScene() == null
                || getScene()
                    .getWindow()
                == null
        ) {
            return;
        }

        // Closes the popup instead of showing an empty list.
        if (
                categoriasFiltradas.isEmpty()
                && !canCreate(
                    input.getText()
                )
        ) {
            popup.hide();
            return;
        }

        // Repositions a popup that is already open. It is a no-op when the popup is hidden, in
        // which case the show call below places it.
        relocatePopup();

        if (!popup.isShowing()) {
            Window window =
                getScene().getWindow();

            Bounds b =
                input.localToScreen(
                        input.getBoundsInLocal()
                );

            // localToScreen can give null when the field is not yet on screen, and the popup then
            // stays hidden.
            if (b != null) {
                // The popup is aligned with the field's left edge and placed 2 pixels below its
                // bottom edge.
                popup.show(
                        window,
                        b.getMinX(),
                        b.getMaxY() + 2
                );
            }
        }
    }

    private void relocatePopup() {
        if (!popup.isShowing()) {
            return;
        }

        Bounds b =
            input.localToScreen(
                    input.getBoundsInLocal()
            );

        if (b == null) {
            return;
        }

        popup.setX(
                b.getMinX()
        );

        popup.setY(
                b.getMaxY() + 2
        );

        // Matches the popup's width to the field's, so the list lines up under it; for example, a
        // field 300 wide gives a list 300 wide.
        if (
                popup.getScene()
                    .getRoot()
                instanceof Region region
        ) {
            region.setPrefWidth(
                    b.getWidth()
            );
        }
    }

    private void hidePopupIfEmpty() {
        if (
                (
                        input.getText() == null
                        || input.getText().isBlank()
                )
                && categoriasFiltradas.isEmpty()
        ) {
            popup.hide();
        }
    }

    /**
     * Closes the popup when the selector has left its scene, or when neither the field nor the
     * list holds focus.
     */
    private void hidePopupIfFocusLost() {
        Scene scene = getScene();

        if (scene == null) {
            popup.hide();
            return;
        }

        if (
                !input.isFocused()
                && !suggestionsList.isFocused()
        ) {
            popup.hide();
        }
    }

    /**
     * Returns an unmodifiable snapshot in selection order; later selection changes don't affect
     * it.
     */
    public List<UUID> getSelectedIds() {
        return List.copyOf(
                selecionadas.keySet()
        );
    }

    /**
     * Replaces the whole selection. Ids are resolved against the categories currently loaded, and
     * unknown ids are silently dropped, so categories must be loaded first. A duplicate id keeps
     * its first position.
     */
    public void setSelectedIds(
            List<UUID> ids
    ) {
        selecionadas.clear();

        if (
                ids == null
                || ids.isEmpty()
        ) {
            renderChips();

            refreshSuggestions(
                    input.getText()
            );

            return;
        }

        // Indexes categories by id for lookup; if two share an id, the first one is kept.
        Map<UUID, CategoriaProduto>
                idx =
            categoriasDisponiveis.stream()
                .collect(
                        Collectors.toMap(
                                CategoriaProduto::id,
                                c -> c,
                                (a, b) -> a,
                                LinkedHashMap::new
                        )
                );

        for (
                UUID id
                : ids
        ) {
            CategoriaProduto categoria =
                idx.get(
                        id
                );

            if (categoria != null) {
                selecionadas.put(
                        id,
                        categoria
                );
            }
        }

        renderChips();

        refreshSuggestions(
                input.getText()
        );
    }

    /**
     * Empties the chips and offers every category in the suggestions again, leaving the typed text
     * as it is.
     */
    public void clearSelection() {
        selecionadas.clear();

        renderChips();

        refreshSuggestions(
                input.getText()
        );
    }

    /**
     * Recognizes the synthetic entry by its fixed id; null is never the create option.
     */
    private boolean isCreateOption(
            CategoriaProduto categoria
    ) {
        return categoria != null
               && CREATE_OPTION_ID.equals(
                   categoria.id()
        );
    }
}
