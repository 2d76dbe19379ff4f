/*
 * Catalogue of filament types, each constant carrying fixed printing data: display name, category,
 * nozzle and bed temperature ranges in °C, difficulty, strength and flexibility ratings, four 0..5
 * scores and free-text notes. Nested enums and records build those values through small factories,
 * and each value is set once in the constant's constructor and then only read through accessors.
 * toString returns the display name, so the constant name must be used wherever a stable key is
 * needed. OUTRO is the fallback, with unknown ranges and all scores at zero.
 */
package br.com.tortelio.printer3dmanager.domain.configuracao;

import java.util.List;

/**
 * Catálogo de tipos de filamento.
 *
 * <p>Carrega valores padrão de temperatura e classificação de
 * resistência/flexibilidade para cada tipo.</p>
 */
public enum FilamentoTipo {

    /**
     * The four ints after the flexibility rating are, in order, warping, durabilidade, higroscopia
     * and outdoor. For PLA that gives warping 1, durability 2, hygroscopy 2 and outdoor 2.
     */
    PLA("PLA", Categoria.COMMODITY,
            TempRange.of(190, 220), TempRange.of(0, 60), Dificuldade.FACIL,
            Resistencia.media(), Flexibilidade.baixa(), 1, 2, 2, 2,
            List.of("Detalhe alto", "Baixa deformação")),

    PLA_HS("PLA High Speed", Categoria.COMMODITY,
            TempRange.of(200, 230), TempRange.of(40, 60), Dificuldade.FACIL,
            Resistencia.media(), Flexibilidade.baixa(), 1, 2, 2, 2,
            List.of("Alta fluidez", "Ideal para Klipper/CoreXY")),

    PLA_MATTE("PLA Matte", Categoria.ESTETICO,
            TempRange.of(190, 220), TempRange.of(0, 60), Dificuldade.FACIL,
            Resistencia.baixa(), Flexibilidade.baixa(), 1, 2, 2, 1,
            List.of("Acabamento fosco", "Esconde camadas", "Mais frágil que PLA comum")),

    PLA_SILK("PLA Silk", Categoria.ESTETICO,
            TempRange.of(200, 230), TempRange.of(45, 65), Dificuldade.FACIL,
            Resistencia.baixa(), Flexibilidade.media(), 2, 2, 2, 1,
            List.of("Brilho acetinado", "Baixa adesão de camada", "Sensível a retração")),

    PLA_MULTICOLOR("PLA Dual/Triple Color", Categoria.ESTETICO,
            TempRange.of(200, 225), TempRange.of(45, 60), Dificuldade.FACIL,
            Resistencia.media(), Flexibilidade.baixa(), 1, 2, 2, 1,
            List.of("Co-extrusão", "Efeito dicroico", "Cor muda com a rotação")),

    PLA_GLOW("PLA Glow in the Dark", Categoria.ESTETICO,
            TempRange.of(200, 230), TempRange.of(45, 60), Dificuldade.MEDIA,
            Resistencia.media(), Flexibilidade.baixa(), 1, 2, 2, 2,
            List.of("Brilha no escuro", "Abrasivo (requer bico de aço)", "Partículas aditivas")),

    PLA_WOOD("PLA Wood", Categoria.ESTETICO,
            TempRange.of(190, 220), TempRange.of(45, 60), Dificuldade.MEDIA,
            Resistencia.baixa(), Flexibilidade.baixa(), 2, 1, 3, 2,
            List.of("Contém fibras de madeira", "Textura orgânica", "Propenso a entupimento")),

    /**
     * PETG uses the intermediate factories mediaAlta (score 4) and baixaMedia (score 2).
     */
    PETG("PETG", Categoria.COMMODITY,
            TempRange.of(220, 250), TempRange.of(70, 90), Dificuldade.MEDIA,
            Resistencia.mediaAlta(), Flexibilidade.baixaMedia(), 2, 4, 3, 3,
            List.of("Boa resistência", "Pode dar stringing")),
    TPU("TPU", Categoria.COMMODITY,
            TempRange.of(210, 240), TempRange.of(0, 60), Dificuldade.DIFICIL,
            Resistencia.media(), Flexibilidade.alta(), 4, 3, 4, 2,
            List.of("Flexível", "Impressão mais lenta")),
    ABS("ABS", Categoria.ENGENHARIA,
            TempRange.of(230, 260), TempRange.of(90, 110), Dificuldade.DIFICIL,
            Resistencia.alta(), Flexibilidade.baixa(), 4, 4, 4, 4,
            List.of("Precisa de enclosure", "Warping/odor")),
    ASA("ASA", Categoria.ENGENHARIA,
            TempRange.of(240, 260), TempRange.of(90, 110), Dificuldade.DIFICIL,
            Resistencia.alta(), Flexibilidade.baixa(), 4, 4, 4, 5,
            List.of("UV/outdoor", "Excelente para peças externas")),
    NYLON("Nylon (PA)", Categoria.ENGENHARIA,
            TempRange.of(240, 270), TempRange.of(70, 100), Dificuldade.DIFICIL,
            Resistencia.muitoAlta(), Flexibilidade.media(), 5, 5, 5, 4,
            List.of("Altamente higroscópico", "Extrema tenacidade")),

    // Suporte
    PVA("PVA", Categoria.SUPORTE,
            TempRange.of(190, 215), TempRange.of(0, 60), Dificuldade.MEDIA,
            Resistencia.baixa(), Flexibilidade.baixa(), 3, 1, 5, 1,
            List.of("Solúvel em água", "Suporte para PLA")),

    // Outro (fallback)
    OUTRO("Outro", Categoria.OUTRO,
            TempRange.unknown(), TempRange.unknown(), Dificuldade.DESCONHECIDA,
            Resistencia.desconhecida(), Flexibilidade.desconhecida(), 0, 0, 0, 0,
            List.of());

    /**
     * Category grouping of a type. ESTETICO gathers the decorative PLA variants and OUTRO matches
     * the fallback constant.
     */
    public enum Categoria { COMMODITY, ENGENHARIA, SUPORTE, ESTETICO, OUTRO }
    /**
     * Difficulty with a display label. toString returns that label, so MEDIA prints as Média.
     */
    public enum Dificuldade {
        FACIL("Fácil"),
        MEDIA("Média"),
        DIFICIL("Difícil"),
        DESCONHECIDA("Desconhecida");

        private final String label;

        Dificuldade(String label) {
            this.label = label;
        }

        public String label() { return label; }

        @Override public String toString() { return label; }
    }

    /**
     * Temperature range in °C. Both bounds are boxed Integers so an unknown range can hold nulls,
     * and isKnown needs both bounds to be present. of() stores the bounds without comparing them.
     */
    public record TempRange(Integer minC, Integer maxC) {
        public static TempRange of(int minC, int maxC) { return new TempRange(minC, maxC); }
        public static TempRange unknown() { return new TempRange(null, null); }

        public boolean isKnown() { return minC != null && maxC != null; }
        public String label() {
            // An unknown range renders as a dash; a known one renders as, for example, "190–220
            // °C" for the PLA nozzle.
            if (!isKnown()) return "—";
            return minC + "–" + maxC + " °C";
        }

        /** Ponto médio do range, ou o fallback quando o range é desconhecido. */
        public int midpointOr(int fallback) {
            // Checking isKnown first avoids unboxing null bounds, which would throw
            // NullPointerException.
            if (!isKnown()) return fallback;
            // Integer division truncates: the PLA_MULTICOLOR nozzle range 200–225 gives 425/2 =
            // 212, while the PLA range 190–220 gives 205.
            return (minC + maxC) / 2;
        }
    }

    /**
     * Strength rating that pairs a numeric score with a label. The factories fix the pairs: baixa
     * 1, media 3, mediaAlta and alta both 4, muitoAlta 5, and 0 with a dash when unknown. toString
     * shows only the label.
     */
    public record Resistencia(int score, String label) {
        public static Resistencia baixa() { return new Resistencia(1, "Baixa"); }
        public static Resistencia media() { return new Resistencia(3, "Média"); }
        public static Resistencia mediaAlta() { return new Resistencia(4, "Média-alta"); }
        public static Resistencia alta() { return new Resistencia(4, "Alta"); }
        public static Resistencia muitoAlta() { return new Resistencia(5, "Muito alta"); }
        public static Resistencia desconhecida() { return new Resistencia(0, "—"); }
    
        @Override public String toString() { return label; }
    }

    /**
     * Flexibility rating built on the same pattern: baixa 1, baixaMedia 2, media 3, alta 5, and 0
     * with a dash when unknown. No factory uses a score of 4.
     */
    public record Flexibilidade(int score, String label) {
        public static Flexibilidade baixa() { return new Flexibilidade(1, "Baixa"); }
        public static Flexibilidade baixaMedia() { return new Flexibilidade(2, "Baixa-média"); }
        public static Flexibilidade media() { return new Flexibilidade(3, "Média"); }
        public static Flexibilidade alta() { return new Flexibilidade(5, "Alta"); }
        public static Flexibilidade desconhecida() { return new Flexibilidade(0, "—"); }
    
        @Override public String toString() { return label; }
    }

    private final String displayName;
    private final Categoria categoria;
    /**
     * Nozzle and bed ranges. OUTRO holds unknown ranges, so callers should test isKnown, or use
     * midpointOr, before reading the bounds.
     */
    private final TempRange nozzleTempC;
    private final TempRange bedTempC;
    private final Dificuldade dificuldade;
    private final Resistencia resistencia;
    private final Flexibilidade flexibilidade;

    /** Score 0..5, onde 5 = muito provável warping. */
    private final int warping;
    /** Score 0..5, onde 5 = peça muito durável/impacto. */
    private final int durabilidade;
    /** Score 0..5, onde 5 = absorção alta de umidade (precisa secar). */
    private final int higroscopia;
    /** Score 0..5, onde 5 = resistência alta a UV/ambiente externo. */
    private final int outdoor;

    /**
     * Notes for display. The constructor stores an unmodifiable copy, so the list returned by
     * notas() cannot be changed.
     */
    private final List<String> notas;

    FilamentoTipo(
            String displayName,
            Categoria categoria,
            TempRange nozzleTempC,
            TempRange bedTempC,
            Dificuldade dificuldade,
            Resistencia resistencia,
            Flexibilidade flexibilidade,
            int warping,
            int durabilidade,
            int higroscopia,
            int outdoor,
            List<String> notas
    ) {
        this.displayName = displayName;
        this.categoria = categoria;
        this.nozzleTempC = nozzleTempC;
        this.bedTempC = bedTempC;
        this.dificuldade = dificuldade;
        this.resistencia = resistencia;
        this.flexibilidade = flexibilidade;
        this.warping = warping;
        this.durabilidade = durabilidade;
        this.higroscopia = higroscopia;
        this.outdoor = outdoor;
        // List.copyOf yields an unmodifiable list. It throws NullPointerException on a null list
        // or a null element, which would make the enum fail to initialise.
        this.notas = List.copyOf(notas);
    }

    public String displayName() { return displayName; }
    public Categoria categoria() { return categoria; }
    public TempRange nozzleTempC() { return nozzleTempC; }
    public TempRange bedTempC() { return bedTempC; }
    public Dificuldade dificuldade() { return dificuldade; }
    public Resistencia resistencia() { return resistencia; }
    public Flexibilidade flexibilidade() { return flexibilidade; }
    public int warping() { return warping; }
    public int durabilidade() { return durabilidade; }
    public int higroscopia() { return higroscopia; }
    public int outdoor() { return outdoor; }
    public List<String> notas() { return notas; }

    /**
     * Returns the display name, so PLA_HS prints as "PLA High Speed"; persistence needs name(),
     * and valueOf needs the constant name.
     */
    @Override
    public String toString() { return displayName; }

    /**
     * Limits a value to 0..5: 7 becomes 5 and -2 becomes 0.
     */
    private static int clamp0to5(int v) {
        return Math.max(0, Math.min(5, v));
    }
}
