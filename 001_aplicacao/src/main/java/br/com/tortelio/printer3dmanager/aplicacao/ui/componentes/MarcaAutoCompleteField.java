/*
 * Text field that suggests brand names from a catalog loaded through a supplier, matching what the
 * user types against each name without regard to case or accents. Each text change of at least
 * minChars trimmed characters filters the catalog into at most maxSugestoes menu items, shown in a
 * popup under the field. Choosing an item, or pressing Enter to take the first one, writes it into
 * the field. The catalog is filled later on the FX thread, so just after construction it can still
 * be empty. Any typed text is accepted; the catalog only drives the suggestions.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.componentes;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Side;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;

/**
 * Campo de texto para marcas com sugestões de um catálogo.
 * - Carrega marcas via dataSupplier
 * - Não cria marcas novas automaticamente
 * - Permite limpar o campo (texto vazio)
 */
public final class MarcaAutoCompleteField extends TextField {

    private final Supplier<List<String>> dataSupplier;
    private final ObservableList<String> catalogo = FXCollections.observableArrayList();
    private final ContextMenu popup = new ContextMenu();

    private int minChars = 1;
    private int maxSugestoes = 8;

    /**
     * With minChars 0 an empty field still queries, and because every key contains the empty
     * string, the first maxSugestoes catalog entries are shown.
     */
    private final ChangeListener<String> textListener = (obs, oldV, newV) -> {
        if (newV == null) {
            popup.hide();
            return;
        }
        String q = newV.trim();
        if (q.length() < minChars) {
            popup.hide();
            return;
        }
        showSuggestions(q);
    };

    public MarcaAutoCompleteField(Supplier<List<String>> dataSupplier) {
        this.dataSupplier = Objects.requireNonNull(dataSupplier);

        setPromptText(I18n.get("marcaAutoCompleteField.prompt"));

        // Esconde popup quando perder foco
        focusedProperty().addListener((obs, was, isFocused) -> {
            if (!isFocused) popup.hide();
        });

        // Atualiza sugestões conforme digitação
        textProperty().addListener(textListener);

        // Carregar catálogo inicial via dataSupplier
        reloadCatalogo();

        // ENTER seleciona a primeira sugestão, se popup aberto
        setOnAction(e -> {
            // Enter does nothing unless the popup is open; firing the first item runs the same
            // handler as clicking it.
            if (!popup.isShowing()) return;
            ObservableList<MenuItem> items = popup.getItems();
            if (!items.isEmpty()) {
                Object first = items.get(0);
                if (first instanceof CustomMenuItem cmi) {
                    cmi.fire();
                }
            }
        });
    }

    // ---------------------------------------------------------------------
    // API pública
    // ---------------------------------------------------------------------

    /** Recarrega o catálogo de marcas a partir do dataSupplier. */
    public void reloadCatalogo() {
        List<String> marcas = new ArrayList<>();
        // A failing supplier or a null list leaves the catalog empty instead of propagating the
        // error.
        try {
            List<String> fromGateway = dataSupplier.get();
            if (fromGateway != null) marcas.addAll(fromGateway);
        } catch (Exception ignored) {
            // silencioso: falha ao carregar deixa o catálogo vazio
        }

        // normaliza + remove duplicadas (case/diacríticos-insensível), mantendo a primeira forma encontrada
        List<String> normalized = marcas.stream()
                .filter(Objects::nonNull)
                .map(String::trim)
                .filter(s -> !s.isBlank())
                .collect(Collectors.toMap(
                        s -> key(s),             // chave sem acento e case-insensível
                        s -> s,                  // mantém a primeira forma encontrada
                        (a, b) -> a))            // fusão: mantém a existente
                .values().stream()
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();

        // The catalog is only touched on the FX application thread, so this method can be called
        // from any thread, and an open popup is hidden because its items may be stale. Before this
        // point, names are trimmed, blanks are dropped, names with the same key collapse to the
        // first one seen (for example "São" and "sao" keep "São"), and the result is sorted
        // ignoring case.
        Platform.runLater(() -> {
            catalogo.setAll(normalized);
            popup.hide();
        });
    }

    public void setMinChars(int minChars) {
        // Negative values are clamped to 0, which lets an empty field show suggestions.
        this.minChars = Math.max(0, minChars);
    }

    public void setMaxSugestoes(int maxSugestoes) {
        // At least one suggestion is always allowed.
        this.maxSugestoes = Math.max(1, maxSugestoes);
    }

    // ---------------------------------------------------------------------
    // Internos
    // ---------------------------------------------------------------------

    private void showSuggestions(String query) {
        // Substring match on the accent-free lower-case keys, in catalog order; with the sorted
        // catalog, the first maxSugestoes matches in alphabetical order are shown.
        String kq = key(query);
        List<String> matches = catalogo.stream()
                .filter(m -> key(m).contains(kq))
                .limit(maxSugestoes)
                .toList();

        if (matches.isEmpty()) {
            popup.hide();
            return;
        }

        popup.getItems().setAll(matches.stream()
                .map(this::menuItem)
                .toList());

        // The items are replaced in place, and show is called only while the popup is hidden.
        if (!popup.isShowing()) {
            popup.show(this, Side.BOTTOM, 0, 0);
        }
    }

    private CustomMenuItem menuItem(String marca) {
        Label lbl = new Label(marca);
        lbl.setMaxWidth(Double.MAX_VALUE);

        CustomMenuItem item = new CustomMenuItem(lbl, true);
        item.setOnAction(e -> {
            // setText retriggers the text listener, which reopens the popup with this match, so
            // the hide below must come after it.
            setText(marca);
            positionCaret(marca.length()); // coloca o cursor no fim
            popup.hide();
        });
        return item;
    }

    /** Sem acentos e case-insensível para comparação/normalização. */
    private static String key(String s) {
        // NFD splits accented letters into a base letter plus combining marks, which the mark
        // class removes; for example "Ação" becomes "acao".
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return n.toLowerCase(java.util.Locale.ROOT);
    }
}
