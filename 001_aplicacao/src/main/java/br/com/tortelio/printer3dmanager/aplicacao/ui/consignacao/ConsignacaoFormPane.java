/*
 * Runs the form for creating and editing a consignment document, covering dates, store, maker,
 * item rows, payment data with a validated QR code, and notes. The form is filled by init, which
 * fills fields from an existing consignment or from saved defaults. Clients and catalog products
 * then load on a background thread. Save, preview and issue all persist the draft first through
 * salvar, and preview or issue then runs as a chained task on the stored result. Shared state is
 * the current consignment (editing), the row list mirrored in itensBox, the logo path and the
 * validated QR. Maker details and the chosen QR outlive the form through preferences.
 */
package br.com.tortelio.printer3dmanager.aplicacao.ui.consignacao;

import br.com.tortelio.printer3dmanager.aplicacao.ui.I18n;
import br.com.tortelio.printer3dmanager.aplicacao.ui.componentes.Alerts;
import br.com.tortelio.printer3dmanager.aplicacao.ui.pagamento.QrPagamentoPreferencia;
import br.com.tortelio.printer3dmanager.domain.cliente.Cliente;
import br.com.tortelio.printer3dmanager.domain.cliente.Contato;
import br.com.tortelio.printer3dmanager.domain.cliente.Endereco;
import br.com.tortelio.printer3dmanager.domain.consignacao.Consignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.DadosMakerDocumento;
import br.com.tortelio.printer3dmanager.domain.consignacao.DadosPagamentoDocumento;
import br.com.tortelio.printer3dmanager.domain.consignacao.DadosPontoVendaDocumento;
import br.com.tortelio.printer3dmanager.domain.consignacao.ItemConsignacao;
import br.com.tortelio.printer3dmanager.domain.consignacao.QrPagamentoValidado;
import br.com.tortelio.printer3dmanager.domain.exception.ErroLocalizavel;
import br.com.tortelio.printer3dmanager.usecase.cliente.ListarClientesUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.CarregarProdutosConsignacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.EmitirConsignacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.ProdutoConsignacaoCatalogo;
import br.com.tortelio.printer3dmanager.usecase.consignacao.SalvarRascunhoConsignacaoUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.ValidarQrPagamentoUseCase;
import br.com.tortelio.printer3dmanager.usecase.consignacao.VisualizarPreviaConsignacaoUseCase;

import java.awt.Desktop;
import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import org.kordamp.bootstrapfx.BootstrapFX;
import org.kordamp.ikonli.bootstrapicons.BootstrapIcons;
import org.kordamp.ikonli.javafx.FontIcon;
import org.springframework.stereotype.Component;

/**
 * Spring-managed JavaFX pane; the injected use cases do all persistence, catalog, QR and document
 * work, and every call to them is wrapped in a Task run off the FX thread.
 */
@Component
public class ConsignacaoFormPane extends BorderPane {
 /**
  * Per-user preference node for this package, holding the last maker details and logo path so a
  * new consignment starts prefilled.
  */
 private static final Preferences PREFS=Preferences.userNodeForPackage(ConsignacaoFormPane.class);
 private final SalvarRascunhoConsignacaoUseCase salvar; private final VisualizarPreviaConsignacaoUseCase previa; private final EmitirConsignacaoUseCase emitir; private final ValidarQrPagamentoUseCase validarQr; private final CarregarProdutosConsignacaoUseCase catalogo; private final ListarClientesUseCase clientesUseCase; private final QrPagamentoPreferencia qrPreferencia;
 /**
  * Delivery date starts at today and the settlement date starts empty; init resets both the same
  * way for a new consignment.
  */
 private final DatePicker entrega=new DatePicker(LocalDate.now()), acerto=new DatePicker();
 private final ComboBox<Cliente> cliente=new ComboBox<>();
 private final TextField lojaNome=new TextField(), lojaResponsavel=new TextField(), lojaContato=new TextField(), lojaEndereco=new TextField(), lojaReferencia=new TextField();
 private final TextField makerNome=new TextField(), makerResponsavel=new TextField(), makerContato=new TextField(), makerEndereco=new TextField(), makerRede=new TextField();
 /**
  * rows and the children of itensBox are kept in the same order, because adicionarRow and each
  * row's remove callback change both together; salvar numbers the items by their index in rows.
  */
 private final Label logoNome=new Label(); private final ComboBox<ProdutoConsignacaoCatalogo> seletorProduto=new ComboBox<>(); private final VBox itensBox=new VBox(7); private final List<ConsignacaoItemRow> rows=new ArrayList<>();
 /**
  * The payment method field defaults to "Pix", and init restores that value whenever the stored
  * method is null.
  */
 private final TextField favorecido=new TextField(), meio=new TextField("Pix"), identificador=new TextField(); private final Label qrNome=new Label(); private final CheckBox confirmarFavorecido=new CheckBox(); private final TextArea observacoes=new TextArea(); private final Label resumo=new Label();
 /**
  * editing is null while the consignment has never been saved and holds the last saved result
  * afterwards, so later saves and the issue step reuse its id. The callbacks default to no-ops so
  * they can be invoked without null checks.
  */
 private final ProgressIndicator busy=new ProgressIndicator(); private Consignacao editing; private String logoReferencia; private QrPagamentoValidado qrAtual; private Runnable onBack=()->{}; private Consumer<Consignacao> onSaved=consignacao->{};

 /**
  * configurar runs before construir so fields already carry their styles, converters and listener
  * when they are laid out.
  */
 public ConsignacaoFormPane(SalvarRascunhoConsignacaoUseCase salvar,VisualizarPreviaConsignacaoUseCase previa,EmitirConsignacaoUseCase emitir,ValidarQrPagamentoUseCase validarQr,CarregarProdutosConsignacaoUseCase catalogo,ListarClientesUseCase clientesUseCase,QrPagamentoPreferencia qrPreferencia){
  this.salvar=salvar;this.previa=previa;this.emitir=emitir;this.validarQr=validarQr;this.catalogo=catalogo;this.clientesUseCase=clientesUseCase;this.qrPreferencia=qrPreferencia;configurar();construir();
 }
 /**
  * Passing null restores a no-op instead of storing null, so onBack and onSaved never need null
  * checks.
  */
 public void setOnBack(Runnable value){onBack=value==null?()->{}:value;} public void setOnSaved(Consumer<Consignacao> value){onSaved=value==null?c->{}:value;}

 /**
  * Must be called before each use. Passing null for consignacao opens a new form, and
  * produtosSelecionados seeds its item rows. All rows and combo contents are cleared first so
  * nothing from a previous session survives.
  */
 public void init(Consignacao consignacao,Set<UUID> produtosSelecionados){editing=consignacao;rows.clear();itensBox.getChildren().clear();cliente.getItems().clear();seletorProduto.getItems().clear();
  entrega.setValue(consignacao==null?LocalDate.now():consignacao.dataEntrega());acerto.setValue(consignacao==null?null:consignacao.dataPrevistaAcerto());
  // A new consignment starts from an empty store record, and texto turns every null part into an
  // empty field.
  DadosPontoVendaDocumento loja=consignacao==null?DadosPontoVendaDocumento.vazio():consignacao.pontoVenda();lojaNome.setText(texto(loja.nome()));lojaResponsavel.setText(texto(loja.responsavel()));lojaContato.setText(texto(loja.contato()));lojaEndereco.setText(texto(loja.endereco()));lojaReferencia.setText(texto(loja.referencia()));
  // For a new consignment, maker data comes from the saved preferences. The logo label shows only
  // the file name of the stored path, or the no-logo text when there is none.
  DadosMakerDocumento maker=consignacao==null?makerPreferido():consignacao.maker();makerNome.setText(texto(maker.nome()));makerResponsavel.setText(texto(maker.responsavel()));makerContato.setText(texto(maker.contato()));makerEndereco.setText(texto(maker.endereco()));makerRede.setText(texto(maker.redeSocial()));logoReferencia=maker.logoReferencia();logoNome.setText(arquivoOu(I18n.get("consignacao.noLogo"),logoReferencia));
  // A stored payload rebuilds the validated QR without validating it again. Only a new consignment
  // with no QR falls back to the saved preferred file. The pane is marked busy here and stays busy
  // until the load task below finishes either way.
  DadosPagamentoDocumento pagamento=consignacao==null?DadosPagamentoDocumento.vazio():consignacao.pagamento();favorecido.setText(texto(pagamento.favorecido()));meio.setText(pagamento.meio()==null?"Pix":pagamento.meio());identificador.setText(texto(pagamento.identificador()));confirmarFavorecido.setSelected(pagamento.favorecidoConfirmado());qrAtual=pagamento.payload()==null?null:new QrPagamentoValidado(pagamento.payload(),pagamento.imagemQr(),pagamento.mimeType());if(consignacao==null&&qrAtual==null){carregarQrPreferido();}qrNome.setText(qrAtual==null?I18n.get("consignacao.noQr"):I18n.get("consignacao.qrValidated"));observacoes.setText(consignacao==null?"":texto(consignacao.observacoes()));setBusy(true);
  // Clients and products load together on a worker thread, and the handlers run back on the FX
  // thread. When editing, the matching client is selected, which fires the listener from
  // configurar and refills the store fields from that client record. Then the stored items become
  // rows. Otherwise the preselected products become new rows. Any failure in the handler is
  // reported, and the finally block always clears busy.
  Task<DadosIniciais> task=new Task<>(){protected DadosIniciais call(){return new DadosIniciais(clientesUseCase.listar(),catalogo.carregarTodos());}};task.setOnSucceeded(e->{try{cliente.getItems().setAll(task.getValue().clientes());seletorProduto.getItems().setAll(task.getValue().produtos());if(editing!=null){cliente.getItems().stream().filter(c->Objects.equals(c.id(),editing.pontoVenda().clienteId())).findFirst().ifPresent(cliente::setValue);editing.itens().forEach(this::adicionarRow);}else if(produtosSelecionados!=null){task.getValue().produtos().stream().filter(p->produtosSelecionados.contains(p.id())).forEach(this::adicionarProduto);}atualizarResumo();}catch(RuntimeException falha){mostrarErro(falha);}finally{setBusy(false);}});task.setOnFailed(e->{setBusy(false);mostrarErro(task.getException());});iniciar(task,"consignacao-load");}
 /**
  * Both converters only render, showing the client name and the product description; fromString
  * returns null because neither combo takes typed input. The client listener fills the store
  * section whenever a client is picked.
  */
 private void configurar(){getStylesheets().add(BootstrapFX.bootstrapFXStylesheet());getStyleClass().setAll("page-root-dark","orcamento-form-root","consignacao-form-root");Control[] campos={entrega,acerto,cliente,lojaNome,lojaResponsavel,lojaContato,lojaEndereco,lojaReferencia,makerNome,makerResponsavel,makerContato,makerEndereco,makerRede,seletorProduto,favorecido,meio,identificador,observacoes};for(Control campo:campos){campo.getStyleClass().add("form-field");}observacoes.setWrapText(true);observacoes.setPrefRowCount(4);observacoes.setPromptText(I18n.get("consignacao.observationsLimit"));logoNome.getStyleClass().add("orcamento-file-name");qrNome.getStyleClass().add("orcamento-file-name");cliente.setConverter(new StringConverter<>(){public String toString(Cliente c){return c==null?"":c.nome();}public Cliente fromString(String s){return null;}});seletorProduto.setConverter(new StringConverter<>(){public String toString(ProdutoConsignacaoCatalogo p){return p==null?"":p.descricao();}public ProdutoConsignacaoCatalogo fromString(String s){return null;}});cliente.valueProperty().addListener((observable,anterior,atual)->preencherCliente(atual));confirmarFavorecido.setText(I18n.get("consignacao.confirmPayee"));busy.setMaxSize(24,24);busy.setVisible(false);}
 /**
  * Builds the header, the scrollable stack of cards and the footer bar. The card content is capped
  * at 1180 wide and centred, and horizontal scrolling is turned off. Save, preview and issue all
  * go through salvar with a different Acao, so each of them persists the draft before doing
  * anything else.
  */
 private void construir(){Label title=new Label(I18n.get("consignacao.formTitle"));title.getStyleClass().add("page-section-title");Label subtitle=new Label(I18n.get("consignacao.formSubtitle"));subtitle.getStyleClass().add("page-section-subtitle");BorderPane header=new BorderPane();header.getStyleClass().addAll("page-section-header","page-section-header-default");header.setLeft(new VBox(2,title,subtitle));setTop(header);GridPane identificacao=grid();add(identificacao,0,0,I18n.get("consignacao.deliveryDate"),entrega);add(identificacao,1,0,I18n.get("consignacao.settlementDate"),acerto);GridPane loja=grid();add(loja,0,0,I18n.get("consignacao.savedClient"),cliente);add(loja,1,0,I18n.get("consignacao.storeName"),lojaNome);add(loja,0,1,I18n.get("consignacao.responsible"),lojaResponsavel);add(loja,1,1,I18n.get("consignacao.contact"),lojaContato);add(loja,0,2,I18n.get("consignacao.address"),lojaEndereco);add(loja,1,2,I18n.get("consignacao.reference"),lojaReferencia);Button logo=botao(I18n.get("consignacao.chooseLogo"),BootstrapIcons.IMAGE,this::escolherLogo);logo.getStyleClass().add("app-button-default");HBox logoBox=new HBox(8,logo,logoNome);logoBox.setAlignment(Pos.CENTER_LEFT);GridPane maker=grid();add(maker,0,0,I18n.get("consignacao.makerName"),makerNome);add(maker,1,0,I18n.get("consignacao.responsible"),makerResponsavel);add(maker,0,1,I18n.get("consignacao.contact"),makerContato);add(maker,1,1,I18n.get("consignacao.address"),makerEndereco);add(maker,0,2,I18n.get("consignacao.social"),makerRede);add(maker,1,2,I18n.get("consignacao.logoOptional"),logoBox);Button addProduto=botao(I18n.get("consignacao.addProduct"),BootstrapIcons.PLUS,this::adicionarSelecionado);addProduto.getStyleClass().add("app-button-new");seletorProduto.setMaxWidth(Double.MAX_VALUE);HBox produtoBar=new HBox(8,seletorProduto,addProduto);HBox.setHgrow(seletorProduto,Priority.ALWAYS);Label colunas=new Label(I18n.get("consignacao.itemColumns"));colunas.getStyleClass().add("page-section-meta");Button qr=botao(I18n.get("consignacao.chooseQr"),BootstrapIcons.IMAGE,this::escolherQr);qr.getStyleClass().add("app-button-default");HBox qrBox=new HBox(8,qr,qrNome);qrBox.setAlignment(Pos.CENTER_LEFT);GridPane pagamento=grid();add(pagamento,0,0,I18n.get("consignacao.payee"),favorecido);add(pagamento,1,0,I18n.get("consignacao.paymentMethod"),meio);add(pagamento,0,1,I18n.get("consignacao.paymentIdentifier"),identificador);add(pagamento,1,1,I18n.get("consignacao.qrCode"),qrBox);pagamento.add(confirmarFavorecido,0,2,2,1);resumo.getStyleClass().add("consignacao-summary");resumo.setMaxWidth(Double.MAX_VALUE);resumo.setAlignment(Pos.CENTER_RIGHT);VBox content=new VBox(12,card(I18n.get("consignacao.identificationSection"),identificacao),card(I18n.get("consignacao.storeSection"),loja),card(I18n.get("consignacao.makerSection"),maker),card(I18n.get("consignacao.itemsSection"),new VBox(8,produtoBar,colunas,itensBox)),resumo,card(I18n.get("consignacao.paymentSection"),pagamento),card(I18n.get("consignacao.observations"),observacoes));content.setMaxWidth(1180);content.getStyleClass().add("orcamento-form-content");StackPane centered=new StackPane(content);centered.setAlignment(Pos.TOP_CENTER);centered.setPadding(new Insets(16,10,18,0));ScrollPane scroll=new ScrollPane(centered);scroll.setFitToWidth(true);scroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);scroll.getStyleClass().addAll("edge-to-edge","orcamento-scroll");setCenter(scroll);Button voltar=botao(I18n.get("btn.cancel"),BootstrapIcons.X,()->onBack.run());voltar.getStyleClass().add("app-button-cancel");Button salvarBtn=botao(I18n.get("consignacao.saveDraft"),BootstrapIcons.SAVE,()->salvar(Acao.SALVAR));salvarBtn.getStyleClass().add("app-button-save");Button previaBtn=botao(I18n.get("consignacao.preview"),BootstrapIcons.EYE,()->salvar(Acao.PREVIA));previaBtn.getStyleClass().add("app-button-default");Button emitirBtn=botao(I18n.get("consignacao.issue"),BootstrapIcons.FILE_EARMARK_CHECK,()->salvar(Acao.EMITIR));emitirBtn.getStyleClass().add("app-button-save");Region spacer=new Region();HBox.setHgrow(spacer,Priority.ALWAYS);HBox actions=new HBox(8,busy,spacer,voltar,salvarBtn,previaBtn,emitirBtn);actions.setPadding(new Insets(12,16,12,16));actions.setAlignment(Pos.CENTER_RIGHT);actions.getStyleClass().addAll("form-card-footer","orcamento-actions-bar");setBottom(actions);}
 /**
  * Nothing happens with no selection. A product already in a row is refused by comparing catalog
  * ids. The selector clears only when the row was added.
  */
 private void adicionarSelecionado(){var p=seletorProduto.getValue();if(p==null){return;}if(rows.stream().anyMatch(r->p.id().equals(r.produtoId()))){Alerts.showWarningValidacao(this,I18n.get("consignacao.duplicateProduct"));return;}try{adicionarProduto(p);seletorProduto.setValue(null);}catch(RuntimeException falha){mostrarErro(falha);}}
 /**
  * A new item gets a random id, quantity 1, the product's suggested transfer and sale prices, and
  * the next position. On a form with two rows it gets position 3; salvar renumbers positions from
  * row order anyway.
  */
 private void adicionarProduto(ProdutoConsignacaoCatalogo p){adicionarRow(new ItemConsignacao(UUID.randomUUID(),p.id(),p.codigo(),p.descricao(),null,1,p.repasseSugerido(),p.vendaSugerida(),rows.size()+1));}
 // the holder lets the row's remove callback refer to the row itself
 private void adicionarRow(ItemConsignacao item){ConsignacaoItemRow[] holder=new ConsignacaoItemRow[1];holder[0]=new ConsignacaoItemRow(item,this::atualizarResumo,()->{rows.remove(holder[0]);itensBox.getChildren().remove(holder[0]);atualizarResumo();});rows.add(holder[0]);itensBox.getChildren().add(holder[0]);atualizarResumo();}
 /**
  * Every row is converted first, numbered from 1. If any row throws, its message is shown as a
  * validation warning and nothing is saved. The inverted-price warning is asked only when issuing,
  * only if some row reports precoInvertido, and only if this consignment has not already confirmed
  * it. Declining aborts the whole action.
  */
 private void salvar(Acao acao){List<ItemConsignacao> itens;try{itens=new ArrayList<>();for(int i=0;i<rows.size();i++){itens.add(rows.get(i).toDomain(i+1));}}catch(RuntimeException e){Alerts.showWarningValidacao(this,e.getMessage());return;}boolean confirmado=editing!=null&&editing.alertaPrecoConfirmado();if(acao==Acao.EMITIR&&rows.stream().anyMatch(ConsignacaoItemRow::precoInvertido)&&!confirmado){confirmado=Alerts.confirm(this,I18n.get("consignacao.priceWarningTitle"),I18n.get("consignacao.priceWarning"),I18n.get("btn.confirm"));if(!confirmado){return;}}
  // Payment carries QR payload, image and MIME type only when a validated QR is held, and
  // otherwise nulls. alertaConfirmado copies the confirmation into an effectively final local for
  // the task. On success the result replaces editing, the maker defaults are written and onSaved
  // is told. SALVAR ends here and clears busy. PREVIA and EMITIR leave busy set and chain the next
  // task, which clears it.
  DadosMakerDocumento maker=new DadosMakerDocumento(makerNome.getText(),makerResponsavel.getText(),makerContato.getText(),makerEndereco.getText(),makerRede.getText(),logoReferencia);DadosPontoVendaDocumento ponto=new DadosPontoVendaDocumento(cliente.getValue()==null?null:cliente.getValue().id(),lojaNome.getText(),lojaResponsavel.getText(),lojaContato.getText(),lojaEndereco.getText(),lojaReferencia.getText());DadosPagamentoDocumento pagamento=qrAtual==null?new DadosPagamentoDocumento(favorecido.getText(),meio.getText(),identificador.getText(),null,null,null,confirmarFavorecido.isSelected()):new DadosPagamentoDocumento(favorecido.getText(),meio.getText(),identificador.getText(),qrAtual.payload(),qrAtual.imagem(),qrAtual.mimeType(),confirmarFavorecido.isSelected());boolean alertaConfirmado=confirmado;setBusy(true);Task<Consignacao> task=new Task<>(){protected Consignacao call(){return salvar.salvar(editing==null?null:editing.id(),entrega.getValue(),acerto.getValue(),maker,ponto,pagamento,itens,observacoes.getText(),alertaConfirmado);}};task.setOnSucceeded(e->{editing=task.getValue();gravarPreferencias();onSaved.accept(editing);if(acao==Acao.SALVAR){setBusy(false);Alerts.showSuccess(this,I18n.get("consignacao.savedTitle"),I18n.get("consignacao.savedMessage",editing.numero()));}else if(acao==Acao.PREVIA){gerarPrevia();}else{emitir();}});task.setOnFailed(e->{setBusy(false);mostrarErro(task.getException());});iniciar(task,"consignacao-save");}
 /**
  * Runs only after a successful save, so editing is the persisted consignment. The generated file
  * is opened once it is ready.
  */
 private void gerarPrevia(){Task<Path> t=new Task<>(){protected Path call(){return previa.gerar(editing);}};t.setOnSucceeded(e->{setBusy(false);abrir(t.getValue());});t.setOnFailed(e->{setBusy(false);mostrarErro(t.getException());});iniciar(t,"consignacao-preview");}
 /**
  * Issues by the id returned from the save just before. On success the issued consignment is
  * reported to onSaved, a message shows its number and the form goes back.
  */
 private void emitir(){Task<Consignacao> t=new Task<>(){protected Consignacao call(){return emitir.emitir(editing.id());}};t.setOnSucceeded(e->{editing=t.getValue();setBusy(false);onSaved.accept(editing);Alerts.showSuccess(this,I18n.get("consignacao.issuedTitle"),I18n.get("consignacao.issuedMessage",editing.numero()));onBack.run();});t.setOnFailed(e->{setBusy(false);mostrarErro(t.getException());});iniciar(t,"consignacao-issue");}
 /**
  * Validation and storing the file as the preferred QR both run on the worker thread, so a file
  * that fails validation is never remembered. A newly accepted QR clears the payee confirmation so
  * it must be ticked again for the new code.
  */
 private void escolherQr(){FileChooser c=new FileChooser();c.getExtensionFilters().add(new FileChooser.ExtensionFilter("PNG/JPEG",java.util.List.of("*.png","*.jpg","*.jpeg")));File f=c.showOpenDialog(getScene().getWindow());if(f==null){return;}setBusy(true);Task<QrPagamentoValidado> t=new Task<>(){protected QrPagamentoValidado call(){QrPagamentoValidado qr=validarQr.validar(f.toPath());qrPreferencia.salvar(qr);return qr;}};t.setOnSucceeded(e->{qrAtual=t.getValue();qrNome.setText(f.getName()+" · "+I18n.get("consignacao.qrValidated"));confirmarFavorecido.setSelected(false);setBusy(false);});t.setOnFailed(e->{setBusy(false);mostrarErro(t.getException());});iniciar(t,"consignacao-qr");}
 /**
  * Runs synchronously on the calling thread during init. If the saved file fails validation the
  * form simply starts without a QR and no error is shown.
  */
 private void carregarQrPreferido(){qrPreferencia.arquivoSalvo().ifPresent(arquivo->{try{qrAtual=validarQr.validar(arquivo);}catch(RuntimeException ignored){qrAtual=null;}});}
 /**
  * Only the absolute path is kept; the image is not read here, and a cancelled dialog leaves the
  * current logo unchanged.
  */
 private void escolherLogo(){FileChooser c=new FileChooser();c.getExtensionFilters().add(new FileChooser.ExtensionFilter("Imagens",java.util.List.of("*.png","*.jpg","*.jpeg")));File f=c.showOpenDialog(getScene().getWindow());if(f!=null){logoReferencia=f.getAbsolutePath();logoNome.setText(f.getName());}}
 /**
  * A null value is ignored, so clearing the combo keeps the typed store fields. The principal
  * contact is preferred, and the phone is used before the e-mail. The address comes from the first
  * address as street, number - district, city/state. With no addresses the address field keeps its
  * text.
  */
 private void preencherCliente(Cliente c){if(c==null){return;}lojaNome.setText(c.nome());Contato contato=c.contatos().stream().filter(Contato::principal).findFirst().orElse(c.contatos().get(0));lojaResponsavel.setText(contato.nome());lojaContato.setText(contato.telefone()!=null?contato.telefone():texto(contato.email()));if(!c.enderecos().isEmpty()){Endereco e=c.enderecos().get(0);lojaEndereco.setText(e.logradouro()+", "+e.numero()+" - "+e.bairro()+", "+e.cidade()+"/"+e.uf());}}
 /**
  * Rebuilt after every row change. A row whose quantity or subtotal cannot be read yet is skipped
  * instead of blocking the summary. Rows of 3 units at 30 and 2 units at 12.50 give 5 units and
  * 42.50, formatted as Brazilian currency.
  */
 private void atualizarResumo(){int unidades=0;BigDecimal total=BigDecimal.ZERO;for(ConsignacaoItemRow r:rows){try{unidades+=r.quantidadeAtual();total=total.add(r.subtotalAtual());}catch(RuntimeException ignored){}}resumo.setText(I18n.get("consignacao.summary",unidades,NumberFormat.getCurrencyInstance(Locale.forLanguageTag("pt-BR")).format(total)));}
 /**
  * Missing keys give empty texts and a null logo, which init shows as the no-logo label.
  */
 private DadosMakerDocumento makerPreferido(){return new DadosMakerDocumento(PREFS.get("maker.nome",""),PREFS.get("maker.responsavel",""),PREFS.get("maker.contato",""),PREFS.get("maker.endereco",""),PREFS.get("maker.rede",""),PREFS.get("maker.logo",null));}
 /**
  * Called after every successful save, so the next new consignment starts with this maker. A null
  * logo removes the key so the stale path is not offered again.
  */
 private void gravarPreferencias(){PREFS.put("maker.nome",texto(makerNome.getText()));PREFS.put("maker.responsavel",texto(makerResponsavel.getText()));PREFS.put("maker.contato",texto(makerContato.getText()));PREFS.put("maker.endereco",texto(makerEndereco.getText()));PREFS.put("maker.rede",texto(makerRede.getText()));if(logoReferencia==null){PREFS.remove("maker.logo");}else{PREFS.put("maker.logo",logoReferencia);}}
 /**
  * Busy state disables the whole pane and shows the spinner. mostrarErro walks the cause chain,
  * and the first ErroLocalizavel is shown as a translated validation warning. Otherwise the direct
  * cause of the outer throwable is reported when it has one, which skips the wrapper around task
  * failures. A non-Exception throwable is wrapped so the error dialog can take it. Without desktop
  * support the preview path is only shown in a message.
  */
 private void setBusy(boolean value){busy.setVisible(value);setDisable(value);} private void mostrarErro(Throwable f){for(Throwable atual=f;atual!=null;atual=atual.getCause()){if(atual instanceof ErroLocalizavel){Alerts.showWarningValidacao(this,I18n.message(atual));return;}}Throwable c=f!=null&&f.getCause()!=null?f.getCause():f;Alerts.showError(this,I18n.get("consignacao.errorTitle"),c instanceof Exception e?e:new RuntimeException(c));} private void abrir(Path p){if(!Desktop.isDesktopSupported()){Alerts.showSuccess(this,I18n.get("consignacao.preview"),p.toString());return;}Thread.ofVirtual().start(()->{try{Desktop.getDesktop().open(p.toFile());}catch(Exception e){Platform.runLater(()->Alerts.showError(this,I18n.get("consignacao.errorTitle"),e));}});}
 /**
  * A card is a titled header box stacked over a padded body holding the content, styled by the
  * form-card classes.
  */
 private static VBox card(String titulo,Node conteudo){Label l=new Label(titulo);l.getStyleClass().add("form-card-title");VBox h=new VBox(l);h.setPadding(new Insets(12,14,10,14));h.getStyleClass().add("form-card-header");VBox b=new VBox(conteudo);b.setPadding(new Insets(14));b.getStyleClass().add("form-card-body");VBox box=new VBox(h,b);box.getStyleClass().add("form-card");return box;}
 /**
  * Two equal columns at 50% each keep paired fields aligned across every section.
  */
 private static GridPane grid(){GridPane g=new GridPane();g.setHgap(12);g.setVgap(10);ColumnConstraints primeira=new ColumnConstraints();primeira.setPercentWidth(50);ColumnConstraints segunda=new ColumnConstraints();segunda.setPercentWidth(50);g.getColumnConstraints().addAll(primeira,segunda);return g;}
 /**
  * Each field sits under its label in its own cell, and regions are allowed to stretch to the full
  * column width.
  */
 private static void add(GridPane g,int col,int row,String label,Node campo){Label l=new Label(label);l.getStyleClass().add("form-label");if(campo instanceof Region r){r.setMaxWidth(Double.MAX_VALUE);}g.add(new VBox(5,l,campo),col,row);}
 /**
  * Buttons run the given action on every click. Tasks run on named daemon threads, so an
  * unfinished load never keeps the application open. arquivoOu returns the fallback for a null
  * path, and otherwise the last path element, so a/b/logo.png shows as logo.png.
  */
 private static Button botao(String texto,BootstrapIcons icone,Runnable acao){Button b=new Button(texto,new FontIcon(icone));b.setOnAction(e->acao.run());return b;} private static void iniciar(Task<?> t,String nome){Thread th=new Thread(t,nome);th.setDaemon(true);th.start();} private static String texto(String v){return v==null?"":v;} private static String arquivoOu(String fallback,String caminho){return caminho==null?fallback:Path.of(caminho).getFileName().toString();}
 /**
  * Chooses what salvar does after the draft is stored: nothing more, a preview, or issuing.
  */
 private enum Acao{SALVAR,PREVIA,EMITIR}
 /**
  * Lets the load task return both lists at once, so the success handler fills both combos from one
  * result.
  */
 private record DadosIniciais(List<Cliente> clientes,List<ProdutoConsignacaoCatalogo> produtos){}
}
