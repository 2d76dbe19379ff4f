/*
 * Reads a 3MF project (a zip) saved by Bambu Studio or OrcaSlicer into the SlicerMetadata that the
 * 3MF modal and the product form use. Three parts are read when present: the 3MF core model (the
 * slicer), project_settings.config (printer and filament profiles per slot) and slice_info.config
 * (time, weight and per-filament usage of every sliced plate, summed). A missing or unreadable
 * part only adds a warning. A file that is not a readable zip, or holds none of those parts, is
 * rejected with IllegalArgumentException, and an I/O failure while reading it with
 * UncheckedIOException.
 */
package br.com.tortelio.printer3dmanager.infrastructure.slicer;

import br.com.tortelio.printer3dmanager.domain.produto.slicer.FilamentMetadata;
import br.com.tortelio.printer3dmanager.domain.produto.slicer.MetadataNormalizer;
import br.com.tortelio.printer3dmanager.domain.produto.slicer.MetadataSource;
import br.com.tortelio.printer3dmanager.domain.produto.slicer.PrinterMetadata;
import br.com.tortelio.printer3dmanager.domain.produto.slicer.SlicerInfo;
import br.com.tortelio.printer3dmanager.domain.produto.slicer.SlicerMetadata;
import br.com.tortelio.printer3dmanager.domain.produto.slicer.SlicingMetrics;
import br.com.tortelio.printer3dmanager.usecase.produto.impressao.SlicerProjectReader;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.springframework.stereotype.Component;

/**
 * Leitor de metadados de projetos 3MF do Bambu Studio e do OrcaSlicer.
 */
@Component
public class ThreeMfSlicerProjectReader implements SlicerProjectReader {

    private static final String MODEL = "3D/3dmodel.model";
    private static final String PROJECT_SETTINGS = "Metadata/project_settings.config";
    private static final String SLICE_INFO = "Metadata/slice_info.config";

    /** "BambuStudio-01.09.00.70" or "OrcaSlicer 2.1.0"; without a version the whole text is the name. */
    private static final Pattern APPLICATION = Pattern.compile("(.+?)[\\s_-]+v?(\\d[\\w.+-]*)");
    /** Slicers prefix the model with the brand ("Bambu Lab X1 Carbon"); known brands are split off. */
    private static final Pattern MANUFACTURER = Pattern.compile("(?i)(bambu lab|prusa|creality|elegoo|anycubic"
            + "|voron|qidi|sovol|artillery|flashforge|snapmaker|anker|kingroon|ratrig|ultimaker|biqu)[\\s_-]+(.+)");
    /** Tail of a printer profile name, e.g. " 0.4 nozzle" in "Bambu Lab X1 Carbon 0.4 nozzle". */
    private static final Pattern NOZZLE_SUFFIX = Pattern.compile("(?i)\\s+\\d+(?:\\.\\d+)?\\s*(?:mm\\s*)?nozzle\\b.*$");

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final XMLInputFactory XML = xmlInputFactory();

    /**
     * Lê o projeto 3MF; partes ausentes ou ilegíveis viram avisos nos metadados.
     *
     * @param file caminho do arquivo .3mf.
     * @return metadados do projeto.
     */
    @Override
    public SlicerMetadata read(Path file) {
        Objects.requireNonNull(file, "file obrigatorio");
        try (ZipFile zip = new ZipFile(file.toFile())) {
            return new Reading(zip).metadata();
        } catch (ZipException e) {
            throw new IllegalArgumentException("Arquivo 3MF inválido: não é um pacote ZIP legível", e);
        } catch (IOException e) {
            throw new UncheckedIOException("Falha ao ler o arquivo 3MF", e);
        }
    }

    /**
     * State of one read: the zip entries by normalized name, plus the warnings gathered while the
     * parts are parsed.
     */
    private static final class Reading {

        private final ZipFile zip;
        private final Map<String, ZipEntry> entries = new HashMap<>();
        private final List<String> warnings = new ArrayList<>();

        Reading(ZipFile zip) {
            this.zip = zip;
            zip.stream().forEach(entry -> entries.put(key(entry.getName()), entry));
        }

        SlicerMetadata metadata() {
            if (Stream.of(MODEL, PROJECT_SETTINGS, SLICE_INFO).noneMatch(p -> entries.containsKey(key(p)))) {
                throw new IllegalArgumentException("Arquivo 3MF inválido: nenhuma parte de modelo ou de projeto encontrada");
            }
            Optional<String> application = part(MODEL, "slicer não informado", ThreeMfSlicerProjectReader::application);
            JsonNode project = part(PROJECT_SETTINGS, "impressora e perfis de filamento não informados", JSON::readTree);
            SliceInfo slice = part(SLICE_INFO, "tempo, peso e consumo estimados não informados", ThreeMfSlicerProjectReader::sliceInfo);

            if (application != null && application.isEmpty()) warnings.add("Slicer não identificado em " + MODEL + ".");
            if (slice != null && slice.plates == 0) warnings.add("Nenhuma placa fatiada em " + SLICE_INFO + ".");
            if (slice != null && slice.plates > 1) warnings.add(slice.plates + " placas fatiadas: tempo, peso e consumo somados.");

            // A missing or unreadable model part is null; one without an Application entry is empty.
            SlicerInfo slicer = application == null ? null : application.map(ThreeMfSlicerProjectReader::slicer).orElse(null);
            List<FilamentMetadata> filaments = filaments(project, slice);
            return new SlicerMetadata(slicer, null, printer(project), filaments, metrics(slice, filaments), null, warnings, null);
        }

        /**
         * Parses one part; a missing part or any failure inside it leaves a warning and null, so a
         * half-read part never leaks partial values.
         */
        private <T> T part(String name, String consequence, PartParser<T> parser) {
            ZipEntry entry = entries.get(key(name));
            if (entry == null) {
                warnings.add(name + " ausente: " + consequence + ".");
                return null;
            }
            try (InputStream in = zip.getInputStream(entry)) {
                return parser.parse(in);
            } catch (IOException | XMLStreamException | RuntimeException e) {
                warnings.add(name + " ilegível: " + consequence + ".");
                return null;
            }
        }

        private PrinterMetadata printer(JsonNode project) {
            if (project == null) return null;
            String profile = item(project, "printer_settings_id", 0);
            String model = item(project, "printer_model", 0);
            MetadataSource source = MetadataSource.BAMBU_PROJECT_SETTINGS;
            // User printers may lack printer_model; the profile name minus its nozzle suffix is
            // then the best guess.
            if (model == null && profile != null) {
                model = text(NOZZLE_SUFFIX.matcher(profile).replaceFirst(""));
                source = MetadataSource.INFERRED;
            }
            if (model == null) {
                warnings.add("Impressora não identificada em " + PROJECT_SETTINGS + ".");
                return null;
            }
            String manufacturer = null;
            Matcher brand = MANUFACTURER.matcher(model);
            if (brand.matches()) {
                manufacturer = brand.group(1);
                model = brand.group(2).trim();
            }
            return new PrinterMetadata(manufacturer, model, profile, null, null, source);
        }

        /**
         * Sliced files list only the slots actually used, from slice_info, completed by the
         * project's per-slot arrays; an unsliced project lists every slot of the project.
         */
        private List<FilamentMetadata> filaments(JsonNode project, SliceInfo slice) {
            List<FilamentMetadata> filaments = new ArrayList<>();
            if (slice != null && !slice.filaments.isEmpty()) {
                slice.filaments.forEach((slot, usage) -> filaments.add(filament(project, slot, usage, MetadataSource.BAMBU_SLICE_INFO)));
            } else if (project != null) {
                int slots = Math.max(project.path("filament_type").size(), project.path("filament_colour").size());
                for (int slot = 1; slot <= slots; slot++) {
                    filaments.add(filament(project, slot, new Usage(), MetadataSource.BAMBU_PROJECT_SETTINGS));
                }
            }
            return filaments;
        }

        private static FilamentMetadata filament(JsonNode project, int slot, Usage usage, MetadataSource source) {
            int index = slot - 1;
            String profile = item(project, "filament_settings_id", index);
            String color = MetadataNormalizer.color(usage.color);
            return new FilamentMetadata(
                    slot,
                    item(project, "filament_vendor", index),
                    material(usage.type != null ? usage.type : item(project, "filament_type", index), profile),
                    color != null ? color : MetadataNormalizer.color(item(project, "filament_colour", index)),
                    profile,
                    null,
                    null,
                    usage.grams,
                    null,
                    source);
        }

        /**
         * Totals come from slice_info; without a plate weight the filaments' used grams are summed.
         */
        private static SlicingMetrics metrics(SliceInfo slice, List<FilamentMetadata> filaments) {
            if (slice == null) return new SlicingMetrics(null, null, null, null, null);
            BigDecimal weight = slice.weight != null ? slice.weight
                    : filaments.stream().map(FilamentMetadata::usedWeightG).reduce(null, ThreeMfSlicerProjectReader::add);
            return new SlicingMetrics(
                    slice.seconds == null ? null : Duration.ofSeconds(slice.seconds.setScale(0, RoundingMode.HALF_UP).longValue()),
                    weight, null, null, null);
        }
    }

    private static Optional<String> application(InputStream in) throws XMLStreamException {
        String[] application = new String[1];
        scan(in, (reader, depth) -> {
            // Only <metadata> directly under <model>; objects may carry their own deeper down.
            if (depth == 2 && reader.getLocalName().equals("metadata")
                    && "Application".equalsIgnoreCase(reader.getAttributeValue(null, "name"))) {
                application[0] = text(reader.getElementText());
            }
        });
        return Optional.ofNullable(application[0]);
    }

    private static SliceInfo sliceInfo(InputStream in) throws XMLStreamException {
        SliceInfo slice = new SliceInfo();
        scan(in, (reader, depth) -> {
            switch (reader.getLocalName()) {
                case "plate" -> slice.plates++;
                case "metadata" -> {
                    String key = reader.getAttributeValue(null, "key");
                    String value = text(reader.getAttributeValue(null, "value"));
                    if (depth != 3 || key == null) return;
                    switch (key) {
                        case "prediction" -> slice.seconds = add(slice.seconds, decimal(value));
                        case "weight" -> slice.weight = add(slice.weight, decimal(value));
                        default -> { }
                    }
                }
                case "filament" -> {
                    // id is the 1-based slot, the same position in the project's filament arrays.
                    BigDecimal id = decimal(reader.getAttributeValue(null, "id"));
                    if (id == null || id.signum() <= 0) return;
                    Usage usage = slice.filaments.computeIfAbsent(id.intValue(), slot -> new Usage());
                    if (usage.type == null) usage.type = text(reader.getAttributeValue(null, "type"));
                    if (usage.color == null) usage.color = text(reader.getAttributeValue(null, "color"));
                    usage.grams = add(usage.grams, decimal(reader.getAttributeValue(null, "used_g")));
                }
                default -> { }
            }
        });
        return slice;
    }

    /**
     * Streams the XML and hands every start element to the visitor with its depth (root = 1), so
     * a large mesh in 3dmodel.model is never held in memory.
     */
    private static void scan(InputStream in, ElementVisitor visitor) throws XMLStreamException {
        XMLStreamReader reader = XML.createXMLStreamReader(in);
        try {
            for (int depth = 0; reader.hasNext(); ) {
                int event = reader.next();
                if (event == XMLStreamConstants.START_ELEMENT) {
                    visitor.start(reader, ++depth);
                    // getElementText consumes the matching end tag, which the loop then never sees.
                    if (reader.getEventType() == XMLStreamConstants.END_ELEMENT) depth--;
                } else if (event == XMLStreamConstants.END_ELEMENT) {
                    depth--;
                }
            }
        } finally {
            reader.close();
        }
    }

    /** DTDs and external entities are refused, so a crafted part cannot reach files or URLs. */
    private static XMLInputFactory xmlInputFactory() {
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory;
    }

    private static SlicerInfo slicer(String application) {
        Matcher matcher = APPLICATION.matcher(application);
        return matcher.matches() ? new SlicerInfo(matcher.group(1).trim(), matcher.group(2)) : new SlicerInfo(application, null);
    }

    /**
     * Bambu writes filament_type "PLA" even for PLA Matte; the profile name ("Bambu PLA Matte
     * @BBL X1C") refines it only when it normalizes to a variant of the same base material.
     */
    private static String material(String type, String profile) {
        String base = MetadataNormalizer.material(type);
        String refined = MetadataNormalizer.material(profile);
        return base != null && refined != null && refined.startsWith(base + "_") ? refined : base;
    }

    /** Project settings hold strings or per-slot string arrays; a plain string applies to every slot. */
    private static String item(JsonNode project, String key, int index) {
        if (project == null) return null;
        JsonNode node = project.path(key);
        if (node.isArray()) node = node.path(index);
        return node.isValueNode() ? text(node.asText()) : null;
    }

    private static String key(String entryName) {
        return entryName.replace('\\', '/').replaceFirst("^/+", "").toLowerCase(Locale.ROOT);
    }

    private static String text(String value) {
        return value == null || value.isBlank() ? null : value.trim();
    }

    /** Non-numeric or negative values count as absent. */
    private static BigDecimal decimal(String value) {
        if (value == null) return null;
        try {
            BigDecimal number = new BigDecimal(value.trim());
            return number.signum() < 0 ? null : number;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static BigDecimal add(BigDecimal total, BigDecimal value) {
        return total == null ? value : value == null ? total : total.add(value);
    }

    @FunctionalInterface
    private interface PartParser<T> {
        T parse(InputStream in) throws IOException, XMLStreamException;
    }

    @FunctionalInterface
    private interface ElementVisitor {
        void start(XMLStreamReader reader, int depth) throws XMLStreamException;
    }

    private static final class SliceInfo {
        final Map<Integer, Usage> filaments = new TreeMap<>();
        BigDecimal seconds;
        BigDecimal weight;
        int plates;
    }

    private static final class Usage {
        String type;
        String color;
        BigDecimal grams;
    }
}
