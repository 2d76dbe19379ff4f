/*
 * Keeps an editable draft of a product's images: the list shown to the user, plus two queues of
 * uploads and deletions that are waiting to be saved. Adding a local image appends both an item
 * and a pending upload. Removing an image either drops its pending upload or, for a stored image,
 * queues its stored name for deletion. After a save, reconcileSaved turns local items into
 * persisted ones, markCommitted empties both queues, and syncPersistidos reloads the persisted
 * items from the stored files.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.produto;

import br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoCategoria;
import br.com.tortelio.printer3dmanager.domain.produto.arquivos.ArquivoSalvo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javafx.scene.image.Image;

public final class ImagensDraft {

    /**
     * LOCAL items exist only in the draft and carry an extension, while PERSISTED items carry the
     * stored file name instead.
     */
    public enum Kind { LOCAL, PERSISTED }

    public static final class Item {
        private final UUID id;
        private final Kind kind;
        private final Image preview;
        private final String storedName;
        private final String ext;

        public Item(UUID id, Kind kind, Image preview, String storedName, String ext) {
            this.id = id;
            this.kind = kind;
            this.preview = preview;
            this.storedName = storedName;
            this.ext = ext;
        }

        public static Item persisted(UUID id, Image preview, String storedName) {
            return new Item(id, Kind.PERSISTED, preview, storedName, null);
        }

        public static Item local(UUID tempId, Image preview, String ext) {
            return new Item(tempId, Kind.LOCAL, preview, null, ext);
        }

        public UUID id() { return id; }
        public Image preview() { return preview; }
        public Kind kind() { return kind; }
        public String storedName() { return storedName; }
        public String ext() { return ext; }
    }

    public record Novo(UUID tempId, String ext, byte[] bytes) {}

    public record PendenteRemover(String storedName) {}

    private UUID produtoUuid;
    private final List<Item> itens = new ArrayList<>();
    /**
     * Each entry shares its tempId with a LOCAL item in itens; removeById and reconcileSaved use
     * that id to find the matching pair.
     */
    private final List<Novo> pendentesAdd = new ArrayList<>();
    private final List<PendenteRemover> pendentesRemove = new ArrayList<>();

    public ImagensDraft(UUID produtoUuid, List<Item> iniciais) {
        this.produtoUuid = produtoUuid;
        if (iniciais != null) itens.addAll(iniciais);
    }

    public ImagensDraft(UUID produtoUuid) {
        this.produtoUuid = produtoUuid;
    }

    public UUID produtoUuid() { return produtoUuid; }

    public void setProdutoUuid(UUID produtoUuid) { this.produtoUuid = produtoUuid; }

    public List<Item> itens() {
        return Collections.unmodifiableList(itens);
    }

    public List<Novo> pendentesParaAdicionar() {
        return Collections.unmodifiableList(pendentesAdd);
    }

    public List<PendenteRemover> pendentesParaRemover() {
        return Collections.unmodifiableList(pendentesRemove);
    }

    public void addLocal(UUID tempId, Image preview, String ext, byte[] bytes) {
        itens.add(Item.local(tempId, preview, ext));
        pendentesAdd.add(new Novo(tempId, ext, bytes));
    }

    /**
     * An unknown id does nothing. A LOCAL item was never stored, so only its pending upload is
     * discarded and nothing is queued for deletion.
     */
    public void removeById(UUID id) {
        Item item = itens.stream().filter(i -> i.id().equals(id)).findFirst().orElse(null);
        if (item == null) return;

        itens.remove(item);

        if (item.kind == Kind.LOCAL) {
            pendentesAdd.removeIf(a -> a.tempId().equals(id));
        } else {
            pendentesRemove.add(new PendenteRemover(item.storedName));
        }
    }

    /**
     * Run this only after reconcileSaved, because reconciliation pairs saved files against
     * pendentesAdd and returns early once that list is empty.
     */
    public void markCommitted() {
        pendentesAdd.clear();
        pendentesRemove.clear();
    }

    // Replaces all persisted items with the saved image files; local items are kept.
    public void syncPersistidos(List<ArquivoSalvo> arquivos) {
        // Persisted items are removed before the null check, so a null or empty list leaves only
        // the local items.
        itens.removeIf(i -> i.kind() == Kind.PERSISTED);
        if (arquivos == null || arquivos.isEmpty()) return;

        for (ArquivoSalvo a : arquivos) {
            if (a == null || a.categoria() != ArquivoCategoria.IMAGEM) continue;

            String storedName = a.nomeArmazenado();
            if (storedName == null || storedName.isBlank()) continue;

            // Taking the id from the stored name gives the same file the same id across syncs;
            // names that do not parse get a fresh random id.
            UUID id = tryParseUuidFromStoredName(storedName);
            if (id == null) id = UUID.randomUUID();

            Image preview = toPreviewImage(a);
            itens.add(Item.persisted(id, preview, storedName));
        }
    }

    public void clear() {
        itens.clear();
        pendentesAdd.clear();
        pendentesRemove.clear();
    }

    public void reconcileSaved(List<ArquivoSalvo> salvos) {
        if (salvos == null || salvos.isEmpty()) return;

        List<ArquivoSalvo> imagens = salvos.stream()
                .filter(Objects::nonNull)
                .filter(a -> a.categoria() == ArquivoCategoria.IMAGEM)
                .toList();

        if (imagens.isEmpty() || pendentesAdd.isEmpty()) return;

        // Saved images are paired with pending uploads by position only. For example, with 3
        // pending uploads and 2 saved images, the first two items are converted and the third
        // stays LOCAL.
        int n = Math.min(imagens.size(), pendentesAdd.size());
        for (int i = 0; i < n; i++) {
            Novo add = pendentesAdd.get(i);
            ArquivoSalvo a = imagens.get(i);

            String storedName = a.nomeArmazenado();
            if (storedName == null || storedName.isBlank()) continue;

            Item local = itens.stream()
                    .filter(it -> it.kind() == Kind.LOCAL)
                    .filter(it -> it.id().equals(add.tempId()))
                    .findFirst()
                    .orElse(null);

            if (local == null) continue;

            UUID persistedId = tryParseUuidFromStoredName(storedName);
            if (persistedId == null) persistedId = UUID.randomUUID();

            // The persisted replacement keeps the local preview but is appended at the end, so
            // that image moves to the end of itens.
            itens.remove(local);
            itens.add(Item.persisted(persistedId, local.preview(), storedName));
        }
    }

    private static Image toPreviewImage(ArquivoSalvo a) {
        try {
            Path p = a.pathAbsoluto();
            if (p == null) return null;
            // Width and height 0 keep the image at its own size, the flags preserve ratio and
            // smooth it, and the last true loads it in the background. Any failure leaves the item
            // with a null preview.
            return new Image(p.toUri().toString(), 0, 0, true, true, true);
        } catch (Exception ex) {
            return null;
        }
    }

    private static UUID tryParseUuidFromStoredName(String storedName) {
        try {
            int dot = storedName.indexOf('.');
            // Everything from the first dot on is cut, so "name.png" becomes "name". A name that
            // starts with a dot is parsed whole, and a name that does not parse yields null.
            String raw = (dot > 0) ? storedName.substring(0, dot) : storedName;

            return UUID.fromString(raw);
        } catch (Exception e) {
            return null;
        }
    }
}
