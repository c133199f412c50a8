package dev.ide.lsp.impl;

import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenModifiers;
import dev.j_a.ide.lsp.api.semanticTokens.SemanticTokenTypes;

import kotlin.collections.CollectionsKt;

import org.eclipse.lsp4j.CallHierarchyCapabilities;
import org.eclipse.lsp4j.ClientCapabilities;
import org.eclipse.lsp4j.CodeActionCapabilities;
import org.eclipse.lsp4j.CodeActionKindCapabilities;
import org.eclipse.lsp4j.CodeActionLiteralSupportCapabilities;
import org.eclipse.lsp4j.CodeActionResolveSupportCapabilities;
import org.eclipse.lsp4j.CodeLensCapabilities;
import org.eclipse.lsp4j.CodeLensWorkspaceCapabilities;
import org.eclipse.lsp4j.ColorProviderCapabilities;
import org.eclipse.lsp4j.CompletionCapabilities;
import org.eclipse.lsp4j.CompletionItemCapabilities;
import org.eclipse.lsp4j.CompletionItemKindCapabilities;
import org.eclipse.lsp4j.CompletionItemResolveSupportCapabilities;
import org.eclipse.lsp4j.CompletionItemTag;
import org.eclipse.lsp4j.CompletionItemTagSupportCapabilities;
import org.eclipse.lsp4j.CompletionListCapabilities;
import org.eclipse.lsp4j.DefinitionCapabilities;
import org.eclipse.lsp4j.DiagnosticCapabilities;
import org.eclipse.lsp4j.DiagnosticWorkspaceCapabilities;
import org.eclipse.lsp4j.DiagnosticsTagSupport;
import org.eclipse.lsp4j.DidChangeWatchedFilesCapabilities;
import org.eclipse.lsp4j.DocumentHighlightCapabilities;
import org.eclipse.lsp4j.DocumentLinkCapabilities;
import org.eclipse.lsp4j.DocumentSymbolCapabilities;
import org.eclipse.lsp4j.ExecuteCommandCapabilities;
import org.eclipse.lsp4j.FileOperationsWorkspaceCapabilities;
import org.eclipse.lsp4j.FoldingRangeCapabilities;
import org.eclipse.lsp4j.FoldingRangeKindSupportCapabilities;
import org.eclipse.lsp4j.FoldingRangeSupportCapabilities;
import org.eclipse.lsp4j.FormattingCapabilities;
import org.eclipse.lsp4j.GeneralClientCapabilities;
import org.eclipse.lsp4j.HoverCapabilities;
import org.eclipse.lsp4j.ImplementationCapabilities;
import org.eclipse.lsp4j.InlayHintCapabilities;
import org.eclipse.lsp4j.InlayHintResolveSupportCapabilities;
import org.eclipse.lsp4j.InlayHintWorkspaceCapabilities;
import org.eclipse.lsp4j.LinkedEditingRangeCapabilities;
import org.eclipse.lsp4j.MarkdownCapabilities;
import org.eclipse.lsp4j.OnTypeFormattingCapabilities;
import org.eclipse.lsp4j.PrepareSupportDefaultBehavior;
import org.eclipse.lsp4j.PublishDiagnosticsCapabilities;
import org.eclipse.lsp4j.RangeFormattingCapabilities;
import org.eclipse.lsp4j.ReferencesCapabilities;
import org.eclipse.lsp4j.RegularExpressionsCapabilities;
import org.eclipse.lsp4j.RenameCapabilities;
import org.eclipse.lsp4j.SelectionRangeCapabilities;
import org.eclipse.lsp4j.SemanticTokensCapabilities;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequests;
import org.eclipse.lsp4j.SemanticTokensClientCapabilitiesRequestsFull;
import org.eclipse.lsp4j.ShowDocumentCapabilities;
import org.eclipse.lsp4j.SignatureHelpCapabilities;
import org.eclipse.lsp4j.SignatureInformationCapabilities;
import org.eclipse.lsp4j.StaleRequestCapabilities;
import org.eclipse.lsp4j.SymbolCapabilities;
import org.eclipse.lsp4j.SymbolKindCapabilities;
import org.eclipse.lsp4j.SymbolTagSupportCapabilities;
import org.eclipse.lsp4j.SynchronizationCapabilities;
import org.eclipse.lsp4j.TextDocumentClientCapabilities;
import org.eclipse.lsp4j.TypeDefinitionCapabilities;
import org.eclipse.lsp4j.TypeHierarchyCapabilities;
import org.eclipse.lsp4j.WindowClientCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestActionItemCapabilities;
import org.eclipse.lsp4j.WindowShowMessageRequestCapabilities;
import org.eclipse.lsp4j.WorkspaceClientCapabilities;
import org.eclipse.lsp4j.WorkspaceEditCapabilities;
import org.eclipse.lsp4j.WorkspaceSymbolResolveSupportCapabilities;
import org.eclipse.lsp4j.jsonrpc.messages.Either;

/**
 * Factory for creating the ClientCapabilities sent to language servers via LSP4J
 */
public final class ClientCapabilityFactory {

    /**
     * Create the client capabilities
     *
     * @return ClientCapabilities with workspace, text document, window and general capabilities
     */
    public static final ClientCapabilities createClientCapabilities() {
        ClientCapabilities capabilities = new ClientCapabilities(
            createWorkspaceCapabilities(),
            createTextDocumentCapabilities(),
            createWindowCapabilities(),
            null);
        GeneralClientCapabilities general = new GeneralClientCapabilities();
        general.setPositionEncodings(
            CollectionsKt.listOf(
                decodeString(-8971, 1673),
                decodeString(-9008, 17094),
                decodeString(-9014, 12365)));
        general.setRegularExpressions(new RegularExpressionsCapabilities(decodeString(-8976, -15668), decodeString(-9012, 19885)));
        general.setStaleRequestSupport(
            new StaleRequestCapabilities(
                true,
                CollectionsKt.emptyList()));
        MarkdownCapabilities markdown = new MarkdownCapabilities(decodeString(-8990, 18373), decodeString(-9016, -117));
        markdown.setAllowedTags(
            CollectionsKt.listOf(
                decodeString(-9001, -6342),
                decodeString(-9015, 32654),
                decodeString(-8984, 30855),
                decodeString(-8970, -13861),
                decodeString(-8987, 15932),
                decodeString(-9013, 9421),
                decodeString(-8965, 27347),
                decodeString(-9004, -10804),
                decodeString(-8973, 21162),
                decodeString(-9011, 10702),
                decodeString(-9005, -9838),
                decodeString(-8996, 25109),
                decodeString(-8962, 1918),
                decodeString(-9017, 10662),
                decodeString(-9020, -18184),
                "",
                decodeString(-8961, -25524),
                decodeString(-9022, -11545),
                decodeString(-8986, -27498),
                decodeString(-8968, 21115),
                "",
                decodeString(-9007, 12346),
                decodeString(-8991, -30297),
                decodeString(-8993, 26387),
                decodeString(-8983, 30600)
            )
        );
        general.setMarkdown(markdown);
        capabilities.setGeneral(general);
        return capabilities;
    }

    /**
     * Create workspace capabilities
     */
    private static final WorkspaceClientCapabilities createWorkspaceCapabilities() {
        WorkspaceClientCapabilities capabilities = new WorkspaceClientCapabilities();
        /* Apply edit support */
        capabilities.setApplyEdit(true);

        /* Code lens capabilities */
        CodeLensWorkspaceCapabilities codeLens = new CodeLensWorkspaceCapabilities();
        codeLens.setRefreshSupport(true);
        capabilities.setCodeLens(codeLens);

        /* Configuration support */
        capabilities.setConfiguration(true);

        /* Diagnostics capabilities */
        DiagnosticWorkspaceCapabilities diagnostics = new DiagnosticWorkspaceCapabilities();
        diagnostics.setRefreshSupport(true);
        capabilities.setDiagnostics(diagnostics);

        /* File change notifications */
        DidChangeWatchedFilesCapabilities watchedFiles = new DidChangeWatchedFilesCapabilities();
        watchedFiles.setDynamicRegistration(true);
        watchedFiles.setRelativePatternSupport(true);
        capabilities.setDidChangeWatchedFiles(watchedFiles);

        /* Execute command support */
        ExecuteCommandCapabilities executeCommand = new ExecuteCommandCapabilities();
        executeCommand.setDynamicRegistration(true);
        capabilities.setExecuteCommand(executeCommand);

        /* File operations */
        FileOperationsWorkspaceCapabilities fileOperations = new FileOperationsWorkspaceCapabilities();
        fileOperations.setWillCreate(true);
        fileOperations.setWillDelete(true);
        fileOperations.setWillRename(true);
        fileOperations.setDidCreate(true);
        fileOperations.setDidDelete(true);
        fileOperations.setDidRename(true);
        capabilities.setFileOperations(fileOperations);

        /* Inlay hints support */
        InlayHintWorkspaceCapabilities inlayHint = new InlayHintWorkspaceCapabilities();
        inlayHint.setRefreshSupport(true);
        capabilities.setInlayHint(inlayHint);

        /* Symbol search capabilities */
        SymbolCapabilities symbol = new SymbolCapabilities();
        symbol.setDynamicRegistration(true);
        symbol.setSymbolKind(new SymbolKindCapabilities(CapabilityKindLists.symbolKinds));
        symbol.setResolveSupport(
            new WorkspaceSymbolResolveSupportCapabilities(
                CollectionsKt.listOf(decodeString(-8994, -24043))));
        capabilities.setSymbol(symbol);

        /* Workspace edit capabilities */
        WorkspaceEditCapabilities workspaceEdit = new WorkspaceEditCapabilities();
        workspaceEdit.setDocumentChanges(true);
        workspaceEdit.setNormalizesLineEndings(true);
        workspaceEdit.setResourceOperations(
            CollectionsKt.listOf(
                decodeString(-8963, -31941),
                decodeString(-9010, 23865),
                decodeString(-9018, 19832)
            )
        );
        workspaceEdit.setFailureHandling(decodeString(-8966, 1091));
        workspaceEdit.setChangeAnnotationSupport(null);
        capabilities.setWorkspaceEdit(workspaceEdit);

        /* Workspace folders */
        capabilities.setWorkspaceFolders(true);
        return capabilities;
    }

    /**
     * Create text document capabilities
     */
    private static final TextDocumentClientCapabilities createTextDocumentCapabilities() {
        TextDocumentClientCapabilities capabilities = new TextDocumentClientCapabilities();

        /* Code action capabilities */
        CodeActionCapabilities codeAction = new CodeActionCapabilities();
        codeAction.setDynamicRegistration(true);
        codeAction.setResolveSupport(
            new CodeActionResolveSupportCapabilities(
                CollectionsKt.listOf(decodeString(-9009, 29190))));
        codeAction.setDataSupport(true);
        codeAction.setIsPreferredSupport(true);
        codeAction.setDisabledSupport(true);
        codeAction.setHonorsChangeAnnotations(true);
        CodeActionLiteralSupportCapabilities literalSupport = new CodeActionLiteralSupportCapabilities();
        CodeActionKindCapabilities codeActionKind = new CodeActionKindCapabilities();
        codeActionKind.setValueSet(
            CollectionsKt.listOf(
                "",
                decodeString(-8995, -21967),
                decodeString(-9006, 21061),
                decodeString(-8989, -10433),
                decodeString(-8975, -13062),
                decodeString(-8969, -4350),
                decodeString(-8985, 32152),
                decodeString(-9003, 28048),
                decodeString(-9024, 32264)
            )
        );
        literalSupport.setCodeActionKind(codeActionKind);
        codeAction.setCodeActionLiteralSupport(literalSupport);
        capabilities.setCodeAction(codeAction);

        /* Code lens capabilities */
        CodeLensCapabilities codeLens = new CodeLensCapabilities();
        codeLens.setDynamicRegistration(true);
        capabilities.setCodeLens(codeLens);

        /* Completion capabilities */
        CompletionCapabilities completion = new CompletionCapabilities();
        completion.setDynamicRegistration(true);
        CompletionItemCapabilities completionItem = new CompletionItemCapabilities();
        completion.setCompletionList(new CompletionListCapabilities(CollectionsKt.listOf(decodeString(-8998, 13783), decodeString(-8967, 16637))));
        completionItem.setCommitCharactersSupport(false);
        completion.setCompletionItemKind(new CompletionItemKindCapabilities(CapabilityKindLists.completionItemKinds));
        completion.setContextSupport(true);
        completionItem.setDeprecatedSupport(true);
        completionItem.setDocumentationFormat(
            CollectionsKt.listOf(
                decodeString(-9019, 6654),
                decodeString(-8997, -17788)
            )
        );
        completionItem.setInsertReplaceSupport(true);
        completionItem.setLabelDetailsSupport(true);
        completionItem.setPreselectSupport(false);
        completionItem.setResolveSupport(
            new CompletionItemResolveSupportCapabilities(
                CollectionsKt.listOf(decodeString(-8972, 11059))));
        completionItem.setSnippetSupport(true);
        completionItem.setTagSupport(new CompletionItemTagSupportCapabilities(CollectionsKt.listOf(CompletionItemTag.Deprecated)));
        completion.setCompletionItem(completionItem);
        capabilities.setCompletion(completion);

        /* Color provider capabilities */
        ColorProviderCapabilities colorProvider = new ColorProviderCapabilities();
        colorProvider.setDynamicRegistration(true);
        capabilities.setColorProvider(colorProvider);

        /* Definition capabilities */
        DefinitionCapabilities definition = new DefinitionCapabilities();
        definition.setDynamicRegistration(true);
        definition.setLinkSupport(true);
        capabilities.setDefinition(definition);

        /* Document highlight capabilities */
        DocumentHighlightCapabilities documentHighlight = new DocumentHighlightCapabilities();
        documentHighlight.setDynamicRegistration(true);
        capabilities.setDocumentHighlight(documentHighlight);

        /* Document link capabilities */
        DocumentLinkCapabilities documentLink = new DocumentLinkCapabilities();
        documentLink.setDynamicRegistration(true);
        documentLink.setTooltipSupport(true);
        capabilities.setDocumentLink(documentLink);

        /* Document symbol capabilities */
        DocumentSymbolCapabilities documentSymbol = new DocumentSymbolCapabilities();
        documentSymbol.setDynamicRegistration(true);
        documentSymbol.setHierarchicalDocumentSymbolSupport(true);
        documentSymbol.setSymbolKind(new SymbolKindCapabilities(CapabilityKindLists.symbolKinds));
        documentSymbol.setLabelSupport(true);
        documentSymbol.setTagSupport(new SymbolTagSupportCapabilities(CapabilityKindLists.symbolTags));
        capabilities.setDocumentSymbol(documentSymbol);

        /* Folding range capabilities */
        FoldingRangeCapabilities foldingRange = new FoldingRangeCapabilities();
        foldingRange.setDynamicRegistration(true);
        foldingRange.setLineFoldingOnly(false);
        FoldingRangeKindSupportCapabilities foldingRangeKind = new FoldingRangeKindSupportCapabilities();
        foldingRangeKind.setValueSet(
            CollectionsKt.listOf(
                decodeString(-8999, 22715),
                decodeString(-9023, -20688),
                decodeString(-8974, -31290)
            )
        );
        foldingRange.setFoldingRangeKind(foldingRangeKind);
        FoldingRangeSupportCapabilities foldingRangeSupport = new FoldingRangeSupportCapabilities();
        foldingRangeSupport.setCollapsedText(true);
        foldingRange.setFoldingRange(foldingRangeSupport);
        capabilities.setFoldingRange(foldingRange);

        /* Formatting capabilities */
        FormattingCapabilities formatting = new FormattingCapabilities();
        formatting.setDynamicRegistration(true);
        capabilities.setFormatting(formatting);

        /* Implementation capabilities */
        ImplementationCapabilities implementation = new ImplementationCapabilities();
        implementation.setDynamicRegistration(true);
        implementation.setLinkSupport(true);
        capabilities.setImplementation(implementation);

        /* Linked editing range capabilities */
        LinkedEditingRangeCapabilities linkedEditingRange = new LinkedEditingRangeCapabilities();
        linkedEditingRange.setDynamicRegistration(true);
        capabilities.setLinkedEditingRange(linkedEditingRange);

        /* Range formatting capabilities */
        RangeFormattingCapabilities rangeFormatting = new RangeFormattingCapabilities();
        rangeFormatting.setDynamicRegistration(true);
        capabilities.setRangeFormatting(rangeFormatting);

        /* On type formatting capabilities */
        OnTypeFormattingCapabilities onTypeFormatting = new OnTypeFormattingCapabilities();
        onTypeFormatting.setDynamicRegistration(false);
        capabilities.setOnTypeFormatting(onTypeFormatting);

        /* Hover capabilities */
        HoverCapabilities hover = new HoverCapabilities();
        hover.setDynamicRegistration(true);
        hover.setContentFormat(
            CollectionsKt.listOf(
                decodeString(-8964, 18418),
                decodeString(-8988, -9696)
            )
        );
        capabilities.setHover(hover);

        /* Inlay hint capabilities */
        InlayHintCapabilities inlayHint = new InlayHintCapabilities();
        inlayHint.setDynamicRegistration(true);
        inlayHint.setResolveSupport(
            new InlayHintResolveSupportCapabilities(
                CollectionsKt.listOf(
                    decodeString(-9000, 12230),
                    decodeString(-9021, 22328),
                    decodeString(-8992, -29782)
                )
            )
        );
        capabilities.setInlayHint(inlayHint);

        /* Selection range capabilities */
        SelectionRangeCapabilities selectionRange = new SelectionRangeCapabilities();
        selectionRange.setDynamicRegistration(true);
        capabilities.setSelectionRange(selectionRange);

        /* References capabilities */
        ReferencesCapabilities references = new ReferencesCapabilities();
        references.setDynamicRegistration(true);
        capabilities.setReferences(references);

        /* Signature help capabilities */
        SignatureHelpCapabilities signatureHelp = new SignatureHelpCapabilities();
        signatureHelp.setDynamicRegistration(true);
        signatureHelp.setContextSupport(true);
        SignatureInformationCapabilities signatureInformation = new SignatureInformationCapabilities();
        signatureInformation.setActiveParameterSupport(true);
        signatureInformation.setDocumentationFormat(
            CollectionsKt.listOf(
                decodeString(-8988, -9696),
                decodeString(-8964, 18418)
            )
        );
        signatureHelp.setSignatureInformation(signatureInformation);
        capabilities.setSignatureHelp(signatureHelp);

        /* Synchronization capabilities */
        SynchronizationCapabilities synchronization = new SynchronizationCapabilities();
        synchronization.setDynamicRegistration(true);
        synchronization.setWillSave(true);
        synchronization.setDidSave(true);
        capabilities.setSynchronization(synchronization);

        /* Type definition capabilities */
        TypeDefinitionCapabilities typeDefinition = new TypeDefinitionCapabilities();
        typeDefinition.setDynamicRegistration(true);
        typeDefinition.setLinkSupport(true);
        capabilities.setTypeDefinition(typeDefinition);

        /* Diagnostic capabilities */
        DiagnosticCapabilities diagnostic = new DiagnosticCapabilities();
        diagnostic.setDynamicRegistration(true);
        diagnostic.setRelatedDocumentSupport(true);
        capabilities.setDiagnostic(diagnostic);

        /* Diagnostics published capabilities */
        PublishDiagnosticsCapabilities publishDiagnostics = new PublishDiagnosticsCapabilities();
        publishDiagnostics.setCodeDescriptionSupport(true);
        publishDiagnostics.setDataSupport(true);
        publishDiagnostics.setRelatedInformation(true);
        publishDiagnostics.setTagSupport(Either.forRight(new DiagnosticsTagSupport(CapabilityKindLists.diagnosticTags)));
        publishDiagnostics.setVersionSupport(true);
        capabilities.setPublishDiagnostics(publishDiagnostics);

        /* Type hierarchy capabilities */
        TypeHierarchyCapabilities typeHierarchy = new TypeHierarchyCapabilities();
        typeHierarchy.setDynamicRegistration(true);
        capabilities.setTypeHierarchy(typeHierarchy);

        /* Call hierarchy capabilities */
        CallHierarchyCapabilities callHierarchy = new CallHierarchyCapabilities();
        callHierarchy.setDynamicRegistration(true);
        capabilities.setCallHierarchy(callHierarchy);

        /* Rename capabilities */
        RenameCapabilities rename = new RenameCapabilities();
        rename.setDynamicRegistration(true);
        rename.setPrepareSupport(true);
        rename.setPrepareSupportDefaultBehavior(PrepareSupportDefaultBehavior.Identifier);
        rename.setHonorsChangeAnnotations(true);
        capabilities.setRename(rename);

        /* Semantic tokens capabilities */
        SemanticTokensCapabilities semanticTokens = new SemanticTokensCapabilities();
        semanticTokens.setDynamicRegistration(true);
        SemanticTokensClientCapabilitiesRequests requests = new SemanticTokensClientCapabilitiesRequests();
        SemanticTokensClientCapabilitiesRequestsFull full = new SemanticTokensClientCapabilitiesRequestsFull();
        full.setDelta(true);
        requests.setFull(Either.forRight(full));
        requests.setRange(Either.forLeft(false));
        semanticTokens.setRequests(requests);
        semanticTokens.setTokenTypes(SemanticTokenTypes.registeredNames());
        semanticTokens.setTokenModifiers(SemanticTokenModifiers.registeredNames());
        semanticTokens.setFormats(CollectionsKt.listOf(decodeString(-9002, -12003)));
        semanticTokens.setOverlappingTokenSupport(true);
        semanticTokens.setMultilineTokenSupport(true);
        semanticTokens.setServerCancelSupport(true);
        semanticTokens.setAugmentsSyntaxTokens(true);
        capabilities.setSemanticTokens(semanticTokens);
        return capabilities;
    }

    /**
     * Create window capabilities
     */
    private static final WindowClientCapabilities createWindowCapabilities() {
        WindowClientCapabilities capabilities = new WindowClientCapabilities();
        /* Work done progress support */
        capabilities.setWorkDoneProgress(true);

        /* Show document support */
        ShowDocumentCapabilities showDocument = new ShowDocumentCapabilities();
        showDocument.setSupport(true);
        capabilities.setShowDocument(showDocument);

        /* Show message request support */
        WindowShowMessageRequestCapabilities showMessage = new WindowShowMessageRequestCapabilities();
        WindowShowMessageRequestActionItemCapabilities messageActionItem = new WindowShowMessageRequestActionItemCapabilities();
        messageActionItem.setAdditionalPropertiesSupport(true);
        showMessage.setMessageActionItem(messageActionItem);
        capabilities.setShowMessage(showMessage);
        return capabilities;
    }

    private static String[] stringTable = new String[58];
    private static String[] stringCache = new String[58];

    /* Unpacks the encoded string table */
    static {
        String[] strings = new String[58];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0006';
        int position = -1;
        outer:
        while (packedLength > 0) {
            int key = 108;
            position++;
            String chunk = packed.substring(position, position + chunkLength);
            int mode = -1;
            while (true) {
                int currentMode = mode;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int charIndex = 0;
                int limit = charCount;
                char[] buffer = chars;
                int chunkKey = key;
                int checkDone;
                if (charCount <= 1) {
                    checkDone = 0;
                } else {
                    checkDone = 1;
                }
                while (true) {
                    if (checkDone != 0) {
                        if (limit <= charIndex) {
                            String decoded = new String(buffer).intern();
                            switch (currentMode) {
                                case 0:
                                    strings[count++] = decoded;
                                    if ((position += chunkLength) < packedLength) {
                                        chunkLength = packed.charAt(position);
                                        break;
                                    }
                                    stringTable = strings;
                                    stringCache = new String[58];
                                    break outer;
                                default:
                                    strings[count++] = decoded;
                                    if ((position += chunkLength) < packedLength) {
                                        chunkLength = packed.charAt(position);
                                        continue outer;
                                    }
                                    packed = "";
                                    packedLength = "".length();
                                    chunkLength = '\u0002';
                                    position = -1;
                                    break;
                            }
                            key = 11;
                            position++;
                            chunk = packed.substring(position, position + chunkLength);
                            mode = 0;
                            break;
                        }
                        checkDone = 0;
                        continue;
                    }
                    int xorKey = chunkKey;
                    char[] target = buffer;
                    int targetIndex = charIndex;
                    while (true) {
                        char original = target[targetIndex];
                        int salt;
                        switch (charIndex % 7) {
                            case 0:
                                salt = 124;
                                break;
                            case 1:
                                salt = 95;
                                break;
                            case 2:
                                salt = 82;
                                break;
                            case 3:
                                salt = 98;
                                break;
                            case 4:
                                salt = 70;
                                break;
                            case 5:
                                salt = 104;
                                break;
                            default:
                                salt = 29;
                                break;
                        }
                        target[targetIndex] = (char) (original ^ (xorKey ^ salt));
                        charIndex++;
                        if (chunkKey != 0) {
                            checkDone = 1;
                            break;
                        }
                        xorKey = chunkKey;
                        target = buffer;
                        targetIndex = chunkKey;
                    }
                }
            }
        }
    }

    /* Decodes the string with the given id and caches the result */
    private static String decodeString(int id, int seed) {
        int slot = (id ^ 0xffffdcd0) & 0xffff;
        if (stringTable[slot] == null) {
            return "";
        }
        if (stringCache[slot] == null) {
            char[] chars = stringTable[slot].toCharArray();
            int shift;
            switch (chars[0] & 0xff) {
                case 0:
                    shift = 212;
                    break;
                case 1:
                    shift = 82;
                    break;
                case 2:
                    shift = 81;
                    break;
                case 3:
                    shift = 57;
                    break;
                case 4:
                    shift = 13;
                    break;
                case 5:
                    shift = 124;
                    break;
                case 6:
                    shift = 254;
                    break;
                case 7:
                    shift = 232;
                    break;
                case 8:
                    shift = 141;
                    break;
                case 9:
                    shift = 215;
                    break;
                case 10:
                    shift = 190;
                    break;
                case 11:
                    shift = 144;
                    break;
                case 12:
                    shift = 203;
                    break;
                case 13:
                    shift = 165;
                    break;
                case 14:
                    shift = 186;
                    break;
                case 15:
                    shift = 99;
                    break;
                case 16:
                    shift = 234;
                    break;
                case 17:
                    shift = 25;
                    break;
                case 18:
                    shift = 4;
                    break;
                case 19:
                    shift = 220;
                    break;
                case 20:
                    shift = 192;
                    break;
                case 21:
                    shift = 174;
                    break;
                case 22:
                    shift = 146;
                    break;
                case 23:
                    shift = 62;
                    break;
                case 24:
                    shift = 154;
                    break;
                case 25:
                    shift = 163;
                    break;
                case 26:
                    shift = 176;
                    break;
                case 27:
                    shift = 93;
                    break;
                case 28:
                    shift = 76;
                    break;
                case 29:
                    shift = 94;
                    break;
                case 30:
                    shift = 121;
                    break;
                case 31:
                    shift = 168;
                    break;
                case 32:
                    shift = 161;
                    break;
                case 33:
                    shift = 133;
                    break;
                case 34:
                    shift = 167;
                    break;
                case 35:
                    shift = 164;
                    break;
                case 36:
                    shift = 255;
                    break;
                case 37:
                    shift = 2;
                    break;
                case 38:
                    shift = 45;
                    break;
                case 39:
                    shift = 5;
                    break;
                case 40:
                    shift = 239;
                    break;
                case 41:
                    shift = 207;
                    break;
                case 42:
                    shift = 138;
                    break;
                case 43:
                    shift = 7;
                    break;
                case 44:
                    shift = 200;
                    break;
                case 45:
                    shift = 65;
                    break;
                case 46:
                    shift = 78;
                    break;
                case 47:
                    shift = 39;
                    break;
                case 48:
                    shift = 135;
                    break;
                case 49:
                    shift = 147;
                    break;
                case 50:
                    shift = 64;
                    break;
                case 51:
                    shift = 49;
                    break;
                case 52:
                    shift = 187;
                    break;
                case 53:
                    shift = 51;
                    break;
                case 54:
                    shift = 10;
                    break;
                case 55:
                    shift = 225;
                    break;
                case 56:
                    shift = 107;
                    break;
                case 57:
                    shift = 89;
                    break;
                case 58:
                    shift = 48;
                    break;
                case 59:
                    shift = 166;
                    break;
                case 60:
                    shift = 136;
                    break;
                case 61:
                    shift = 86;
                    break;
                case 62:
                    shift = 151;
                    break;
                case 63:
                    shift = 26;
                    break;
                case 64:
                    shift = 208;
                    break;
                case 65:
                    shift = 54;
                    break;
                case 66:
                    shift = 250;
                    break;
                case 67:
                    shift = 75;
                    break;
                case 68:
                    shift = 106;
                    break;
                case 69:
                    shift = 0;
                    break;
                case 70:
                    shift = 16;
                    break;
                case 71:
                    shift = 17;
                    break;
                case 72:
                    shift = 181;
                    break;
                case 73:
                    shift = 139;
                    break;
                case 74:
                    shift = 193;
                    break;
                case 75:
                    shift = 101;
                    break;
                case 76:
                    shift = 249;
                    break;
                case 77:
                    shift = 114;
                    break;
                case 78:
                    shift = 152;
                    break;
                case 79:
                    shift = 219;
                    break;
                case 80:
                    shift = 241;
                    break;
                case 81:
                    shift = 252;
                    break;
                case 82:
                    shift = 248;
                    break;
                case 83:
                    shift = 175;
                    break;
                case 84:
                    shift = 235;
                    break;
                case 85:
                    shift = 74;
                    break;
                case 86:
                    shift = 102;
                    break;
                case 87:
                    shift = 11;
                    break;
                case 88:
                    shift = 172;
                    break;
                case 89:
                    shift = 119;
                    break;
                case 90:
                    shift = 8;
                    break;
                case 91:
                    shift = 108;
                    break;
                case 92:
                    shift = 153;
                    break;
                case 93:
                    shift = 180;
                    break;
                case 94:
                    shift = 196;
                    break;
                case 95:
                    shift = 211;
                    break;
                case 96:
                    shift = 109;
                    break;
                case 97:
                    shift = 20;
                    break;
                case 98:
                    shift = 184;
                    break;
                case 99:
                    shift = 31;
                    break;
                case 100:
                    shift = 156;
                    break;
                case 101:
                    shift = 216;
                    break;
                case 102:
                    shift = 179;
                    break;
                case 103:
                    shift = 68;
                    break;
                case 104:
                    shift = 238;
                    break;
                case 105:
                    shift = 42;
                    break;
                case 106:
                    shift = 19;
                    break;
                case 107:
                    shift = 120;
                    break;
                case 108:
                    shift = 90;
                    break;
                case 109:
                    shift = 169;
                    break;
                case 110:
                    shift = 142;
                    break;
                case 111:
                    shift = 127;
                    break;
                case 112:
                    shift = 59;
                    break;
                case 113:
                    shift = 24;
                    break;
                case 114:
                    shift = 38;
                    break;
                case 115:
                    shift = 197;
                    break;
                case 116:
                    shift = 53;
                    break;
                case 117:
                    shift = 145;
                    break;
                case 118:
                    shift = 71;
                    break;
                case 119:
                    shift = 188;
                    break;
                case 120:
                    shift = 83;
                    break;
                case 121:
                    shift = 173;
                    break;
                case 122:
                    shift = 21;
                    break;
                case 123:
                    shift = 28;
                    break;
                case 124:
                    shift = 237;
                    break;
                case 125:
                    shift = 213;
                    break;
                case 126:
                    shift = 240;
                    break;
                case 127:
                    shift = 84;
                    break;
                case 128:
                    shift = 66;
                    break;
                case 129:
                    shift = 182;
                    break;
                case 130:
                    shift = 183;
                    break;
                case 131:
                    shift = 87;
                    break;
                case 132:
                    shift = 61;
                    break;
                case 133:
                    shift = 1;
                    break;
                case 134:
                    shift = 95;
                    break;
                case 135:
                    shift = 148;
                    break;
                case 136:
                    shift = 116;
                    break;
                case 137:
                    shift = 149;
                    break;
                case 138:
                    shift = 73;
                    break;
                case 139:
                    shift = 222;
                    break;
                case 140:
                    shift = 137;
                    break;
                case 141:
                    shift = 85;
                    break;
                case 142:
                    shift = 67;
                    break;
                case 143:
                    shift = 97;
                    break;
                case 144:
                    shift = 245;
                    break;
                case 145:
                    shift = 226;
                    break;
                case 146:
                    shift = 223;
                    break;
                case 147:
                    shift = 55;
                    break;
                case 148:
                    shift = 244;
                    break;
                case 149:
                    shift = 44;
                    break;
                case 150:
                    shift = 195;
                    break;
                case 151:
                    shift = 189;
                    break;
                case 152:
                    shift = 41;
                    break;
                case 153:
                    shift = 6;
                    break;
                case 154:
                    shift = 228;
                    break;
                case 155:
                    shift = 157;
                    break;
                case 156:
                    shift = 100;
                    break;
                case 157:
                    shift = 170;
                    break;
                case 158:
                    shift = 52;
                    break;
                case 159:
                    shift = 231;
                    break;
                case 160:
                    shift = 63;
                    break;
                case 161:
                    shift = 47;
                    break;
                case 162:
                    shift = 3;
                    break;
                case 163:
                    shift = 115;
                    break;
                case 164:
                    shift = 18;
                    break;
                case 165:
                    shift = 246;
                    break;
                case 166:
                    shift = 113;
                    break;
                case 167:
                    shift = 122;
                    break;
                case 168:
                    shift = 191;
                    break;
                case 169:
                    shift = 177;
                    break;
                case 170:
                    shift = 206;
                    break;
                case 171:
                    shift = 224;
                    break;
                case 172:
                    shift = 229;
                    break;
                case 173:
                    shift = 111;
                    break;
                case 174:
                    shift = 134;
                    break;
                case 175:
                    shift = 72;
                    break;
                case 176:
                    shift = 162;
                    break;
                case 177:
                    shift = 126;
                    break;
                case 178:
                    shift = 202;
                    break;
                case 179:
                    shift = 70;
                    break;
                case 180:
                    shift = 209;
                    break;
                case 181:
                    shift = 104;
                    break;
                case 182:
                    shift = 243;
                    break;
                case 183:
                    shift = 79;
                    break;
                case 184:
                    shift = 33;
                    break;
                case 185:
                    shift = 43;
                    break;
                case 186:
                    shift = 233;
                    break;
                case 187:
                    shift = 77;
                    break;
                case 188:
                    shift = 251;
                    break;
                case 189:
                    shift = 221;
                    break;
                case 190:
                    shift = 105;
                    break;
                case 191:
                    shift = 155;
                    break;
                case 192:
                    shift = 12;
                    break;
                case 193:
                    shift = 214;
                    break;
                case 194:
                    shift = 40;
                    break;
                case 195:
                    shift = 29;
                    break;
                case 196:
                    shift = 201;
                    break;
                case 197:
                    shift = 98;
                    break;
                case 198:
                    shift = 131;
                    break;
                case 199:
                    shift = 125;
                    break;
                case 200:
                    shift = 32;
                    break;
                case 201:
                    shift = 185;
                    break;
                case 202:
                    shift = 236;
                    break;
                case 203:
                    shift = 128;
                    break;
                case 204:
                    shift = 112;
                    break;
                case 205:
                    shift = 227;
                    break;
                case 206:
                    shift = 80;
                    break;
                case 207:
                    shift = 117;
                    break;
                case 208:
                    shift = 247;
                    break;
                case 209:
                    shift = 159;
                    break;
                case 210:
                    shift = 143;
                    break;
                case 211:
                    shift = 242;
                    break;
                case 212:
                    shift = 103;
                    break;
                case 213:
                    shift = 60;
                    break;
                case 214:
                    shift = 36;
                    break;
                case 215:
                    shift = 130;
                    break;
                case 216:
                    shift = 230;
                    break;
                case 217:
                    shift = 198;
                    break;
                case 218:
                    shift = 118;
                    break;
                case 219:
                    shift = 58;
                    break;
                case 220:
                    shift = 150;
                    break;
                case 221:
                    shift = 205;
                    break;
                case 222:
                    shift = 123;
                    break;
                case 223:
                    shift = 23;
                    break;
                case 224:
                    shift = 129;
                    break;
                case 225:
                    shift = 30;
                    break;
                case 226:
                    shift = 158;
                    break;
                case 227:
                    shift = 15;
                    break;
                case 228:
                    shift = 37;
                    break;
                case 229:
                    shift = 199;
                    break;
                case 230:
                    shift = 110;
                    break;
                case 231:
                    shift = 96;
                    break;
                case 232:
                    shift = 22;
                    break;
                case 233:
                    shift = 46;
                    break;
                case 234:
                    shift = 217;
                    break;
                case 235:
                    shift = 69;
                    break;
                case 236:
                    shift = 218;
                    break;
                case 237:
                    shift = 91;
                    break;
                case 238:
                    shift = 140;
                    break;
                case 239:
                    shift = 35;
                    break;
                case 240:
                    shift = 92;
                    break;
                case 241:
                    shift = 210;
                    break;
                case 242:
                    shift = 132;
                    break;
                case 243:
                    shift = 50;
                    break;
                case 244:
                    shift = 88;
                    break;
                case 245:
                    shift = 34;
                    break;
                case 246:
                    shift = 9;
                    break;
                case 247:
                    shift = 27;
                    break;
                case 248:
                    shift = 160;
                    break;
                case 249:
                    shift = 178;
                    break;
                case 250:
                    shift = 56;
                    break;
                case 251:
                    shift = 194;
                    break;
                case 252:
                    shift = 171;
                    break;
                case 253:
                    shift = 253;
                    break;
                case 254:
                    shift = 204;
                    break;
                default:
                    shift = 14;
                    break;
            }

            int base = shift;
            int evenKey = (seed & 0xFF) - base;
            if (evenKey < 0) evenKey += 256;
            int oddKey = ((seed & 0xFFFF) >>> 8) - base;
            if (oddKey < 0) oddKey += 256;
            for (int index = 0; index < chars.length; index++) {
                int parity = index % 2;
                int original = chars[index];
                if (parity == 0) {
                    chars[index] = (char) (original ^ evenKey);
                    evenKey = ((evenKey << 5) | (evenKey >>> 3)) ^ chars[index];
                    evenKey &= 0xFF;
                } else {
                    chars[index] = (char) (original ^ oddKey);
                    oddKey = ((oddKey << 5) | (oddKey >>> 3)) ^ chars[index];
                    oddKey &= 0xFF;
                }
            }
            stringCache[slot] = new String(chars).intern();
        }
        return stringCache[slot];
    }
}
