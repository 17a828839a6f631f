// The PDF form's page: shows page ?page=N of the document the app hands out (Android.getPdfPath()),
// lays the form's fields over it and keeps their state. The app calls the functions below through
// "javascript:" URLs; a field's JSON is the app's PdfField, in points from the page's top left.

var MAX_ZOOM = 4;
var USER_FIELD_SIZES = {
    text: [150, 20], staticText: [150, 20], dropdown: [150, 20], image: [150, 50], audio: [30, 30],
    checkbox: [16, 16], radio: [16, 16]
};

var pdfPage = null;
var pageNumber = 1;
var pageWidth = 0;
var pageHeight = 0;
var scale = 1;
var zoom = 1;
var fields = [];
var pageLoaded = false;
var paused = false;
var renderPending = false;
var renderTask = null;

// ---- the document's fields ----

function fieldIds(doc) {
    return doc.getFieldObjects().then(function (objects) {
        var ids = {};
        var next = 0;
        for (var name in objects || {}) {
            for (var i = 0; i < objects[name].length; i++) {
                if (objects[name][i].page >= 0) {
                    ids[objects[name][i].id] = next++;
                }
            }
        }
        return ids;
    });
}

function fieldJson(annotation, id, page, view) {
    var field = {fieldId: id, name: annotation.fieldName || '', subtype: ''};
    var value = annotation.fieldValue;
    if (annotation.fieldType === 'Tx') {
        field.type = 'text';
    } else if (annotation.fieldType === 'Sig') {
        field.type = 'image';
        field.subtype = 'signature';
    } else if (annotation.fieldType === 'Ch') {
        field.type = 'dropdown';
        field.options = (annotation.options || []).map(function (option) {
            return {value: option.exportValue, title: option.displayValue};
        });
    } else if (annotation.pushButton) {
        field.type = 'image';
    } else {
        field.type = annotation.radioButton ? 'radio' : 'checkbox';
        field.enableValue = annotation.radioButton ? annotation.buttonValue : annotation.exportValue;
        field.disableValue = 'Off';
        value = value === field.enableValue ? value : 'Off';
    }
    if (Array.isArray(value)) {
        value = value.length ? value[0] : '';
    }
    field.value = value == null ? '' : String(value);
    field.defaultValue = field.value;
    var rect = annotation.rect;
    field.page = page;
    field.left = Math.round(rect[0] - view[0]);
    field.top = Math.round(view[3] - rect[3]);
    field.width = Math.round(rect[2] - rect[0]);
    field.height = Math.round(rect[3] - rect[1]);
    field.isUserField = false;
    field.isInEditMode = false;
    field.canEdit = false;
    field.isValid = true;
    field.isChanged = false;
    if (annotation.multiLine) {
        field.isMultiline = true;
    }
    if (annotation.maxLen > 0) {
        field.maxLength = annotation.maxLen;
    }
    return field;
}

/** The JSON of each form field's widget on the page, with ids numbering the document's widgets in form order. */
function readFields(doc, page) {
    return Promise.all([fieldIds(doc), page.getAnnotations()]).then(function (results) {
        var ids = results[0];
        var annotations = results[1];
        var list = [];
        for (var i = 0; i < annotations.length; i++) {
            var annotation = annotations[i];
            if (annotation.subtype === 'Widget' && annotation.fieldType) {
                var id = annotation.id in ids ? ids[annotation.id] : page.pageNumber * 100000 + i;
                list.push(fieldJson(annotation, id, page.pageNumber, page.view));
            }
        }
        return list;
    });
}

// ---- drawing ----

function render() {
    if (paused) {
        renderPending = true;
        return;
    }
    renderPending = false;
    var oldWidth = pageWidth * scale;
    var oldHeight = pageHeight * scale;
    scale = zoom * window.innerWidth / pageWidth;
    var viewport = pdfPage.getViewport({scale: scale * (window.devicePixelRatio || 1)});
    var canvas = document.getElementById('canvas');
    canvas.width = viewport.width;
    canvas.height = viewport.height;
    canvas.style.width = pageWidth * scale + 'px';
    canvas.style.height = pageHeight * scale + 'px';
    if (renderTask) {
        renderTask.cancel();
    }
    renderTask = pdfPage.render({canvasContext: canvas.getContext('2d'), viewport: viewport});
    renderTask.promise.then(function () {
        renderTask = null;
    }, function () {
    });
    drawFields();
    Android.pageSizeChanged(pageNumber, oldWidth, oldHeight, pageWidth * scale, pageHeight * scale);
    Android.scaleChanged(1, zoom, MAX_ZOOM);
}

function drawFields() {
    var layer = document.getElementById('fields');
    layer.innerHTML = '';
    for (var i = 0; i < fields.length; i++) {
        layer.appendChild(fieldElement(fields[i]));
    }
}

function fieldElement(field) {
    var element = document.createElement('div');
    element.className = 'field' + (field.isMultiline ? ' multiline' : '') + (field.isInEditMode ? ' editing' : '');
    element.id = 'field' + field.fieldId;
    element.style.left = field.left * scale + 'px';
    element.style.top = field.top * scale + 'px';
    element.style.width = field.width * scale + 'px';
    element.style.height = field.height * scale + 'px';
    element.style.fontSize = (field.fontSize || field.height * 0.7) * scale + 'px';
    element.style.lineHeight = field.height * scale + 'px';
    var value = field.value || '';
    if (field.type === 'checkbox' || field.type === 'radio') {
        element.className += ' check';
        element.textContent = value === field.enableValue ? (field.type === 'radio' ? '\u25CF' : '\u2713') : '';
    } else if (field.type === 'image') {
        if (value) {
            var image = document.createElement('img');
            image.src = /^[a-z]+:/.test(value) ? value : 'file://' + value;
            element.appendChild(image);
        }
    } else if (field.type === 'audio') {
        element.textContent = value ? '\u266A' : '';
    } else {
        element.textContent = optionTitle(field, value);
    }
    if (field.isInEditMode) {
        var handle = document.createElement('div');
        handle.className = 'handle';
        element.appendChild(handle);
        listenToEdit(element, field, handle);
    }
    element.addEventListener('click', function (event) {
        event.stopPropagation();
        if (!field.isInEditMode) {
            Android.requestChangeValue(JSON.stringify(field));
        }
    });
    return element;
}

function optionTitle(field, value) {
    for (var i = 0; field.options && i < field.options.length; i++) {
        if (field.options[i].value === value) {
            return field.options[i].title;
        }
    }
    return value;
}

/** A field in edit mode moves with the finger, or takes its size from the handle. */
function listenToEdit(element, field, handle) {
    var start = null;
    element.addEventListener('touchstart', function (event) {
        var touch = event.touches[0];
        start = {x: touch.clientX, y: touch.clientY, left: field.left, top: field.top, width: field.width,
            height: field.height, resize: event.target === handle};
        Android.interactionWithField(true);
        event.preventDefault();
    });
    element.addEventListener('touchmove', function (event) {
        var touch = event.touches[0];
        var dx = (touch.clientX - start.x) / scale;
        var dy = (touch.clientY - start.y) / scale;
        if (start.resize) {
            field.width = Math.max(8, Math.round(start.width + dx));
            field.height = Math.max(8, Math.round(start.height + dy));
        } else {
            field.left = Math.round(start.left + dx);
            field.top = Math.round(start.top + dy);
        }
        element.style.left = field.left * scale + 'px';
        element.style.top = field.top * scale + 'px';
        element.style.width = field.width * scale + 'px';
        element.style.height = field.height * scale + 'px';
        event.preventDefault();
    });
    element.addEventListener('touchend', function () {
        Android.interactionWithField(false);
        report(field, true);
    });
}

// ---- the state of the fields ----

function fieldById(id) {
    for (var i = 0; i < fields.length; i++) {
        if (fields[i].fieldId === id) {
            return fields[i];
        }
    }
    return null;
}

function report(field, changed) {
    Android.reportFieldChanged(changed, JSON.stringify(field));
}

function update(field, changed) {
    var element = document.getElementById('field' + field.fieldId);
    var drawn = fieldElement(field);
    if (element) {
        drawn.className = element.className.indexOf('selected') >= 0 ? drawn.className + ' selected' : drawn.className;
        element.parentNode.replaceChild(drawn, element);
    }
    report(field, changed);
}

function blankValue(field) {
    return field.type === 'checkbox' || field.type === 'radio' ? field.disableValue : '';
}

// ---- called by the app ----

function setFieldValue(id, value) {
    var field = fieldById(id);
    field.value = value;
    field.isChanged = true;
    update(field, true);
}

/** Sets the value and makes it the field's default. */
function autoFillField(id, value) {
    var field = fieldById(id);
    field.value = value;
    field.defaultValue = value;
    field.isChanged = false;
    update(field, false);
}

function clearField(id) {
    var field = fieldById(id);
    field.value = blankValue(field);
    field.isChanged = !!field.defaultValue;
    update(field, true);
}

function clearFields() {
    for (var i = 0; i < fields.length; i++) {
        clearField(fields[i].fieldId);
    }
}

function resetFields() {
    for (var i = 0; i < fields.length; i++) {
        var field = fields[i];
        field.value = field.defaultValue || blankValue(field);
        field.isChanged = false;
        update(field, true);
    }
}

function removeField(id) {
    fields.splice(fields.indexOf(fieldById(id)), 1);
    drawFields();
    Android.reportFieldRemoved(id);
}

function setFieldSubtype(id, subtype) {
    var field = fieldById(id);
    field.subtype = subtype;
    update(field, true);
}

function setFontSize(id, fontSize) {
    var field = fieldById(id);
    field.fontSize = fontSize;
    update(field, true);
}

function setMultiline(id, multiline) {
    var field = fieldById(id);
    field.isMultiline = multiline;
    update(field, true);
}

/** A dropdown's options ([{title, value}]) or a radio button's {groupName, value}. */
function setFieldOptions(id, options) {
    var field = fieldById(id);
    if (Array.isArray(options)) {
        field.options = options;
    } else {
        field.name = options.groupName;
        field.enableValue = options.value;
    }
    update(field, true);
}

function setSelected(id, selected) {
    var element = document.getElementById('field' + id);
    if (element) {
        element.className = element.className.replace(/ selected/g, '') + (selected ? ' selected' : '');
    }
}

function editSizeAndPosition(id, edit) {
    for (var i = 0; i < fields.length; i++) {
        fields[i].isInEditMode = fields[i].fieldId === id && edit;
    }
    drawFields();
}

function newUserField(type, params, x, y) {
    var id = pageNumber * 100000;
    for (var i = 0; i < fields.length; i++) {
        id = Math.max(id, fields[i].fieldId);
    }
    id++;
    var size = USER_FIELD_SIZES[type] || USER_FIELD_SIZES.text;
    var field = {fieldId: id, name: type + id, subtype: params.subtype || '', type: type};
    if (type === 'checkbox' || type === 'radio') {
        field.enableValue = params.enableValue || 'Yes';
        field.disableValue = 'Off';
        field.name = params.groupName || field.name;
    }
    if (type === 'dropdown') {
        field.options = [];
    }
    field.value = type === 'checkbox' || type === 'radio' ? 'Off' : '';
    field.defaultValue = '';
    field.page = pageNumber;
    field.left = Math.round(x);
    field.top = Math.round(y);
    field.width = size[0];
    field.height = size[1];
    field.isUserField = true;
    field.isInEditMode = false;
    field.canEdit = true;
    field.isValid = true;
    field.isChanged = true;
    fields.push(field);
    return field;
}

/** The place the user tapped (params.x, params.y in CSS pixels of the view) in points of the page. */
function pagePoint(params) {
    var box = document.getElementById('page').getBoundingClientRect();
    if (params.x == null) {
        return {x: -box.left / scale + 20, y: -box.top / scale + 20};
    }
    return {x: (params.x - box.left) / scale, y: (params.y - box.top) / scale};
}

function addUserField(type, params) {
    var point = pagePoint(params);
    var field = newUserField(type, params, point.x, point.y);
    drawFields();
    Android.notifyFieldAdded(JSON.stringify(field));
}

/** params.controls: one {enableValue, groupName} a field, laid out down the page. */
function addMultipleUserFields(type, params) {
    var point = pagePoint(params);
    var added = [];
    for (var i = 0; i < params.controls.length; i++) {
        var control = params.controls[i];
        added.push(newUserField(type, {subtype: params.subtype, enableValue: control.enableValue,
            groupName: control.groupName}, point.x, point.y + i * 24));
    }
    drawFields();
    for (i = 0; i < added.length; i++) {
        Android.notifyFieldAdded(JSON.stringify(added[i]));
    }
}

/** The fields the app kept for the page (PdfField.toJson(true) of each), in place of the page's. */
function restoreState(text) {
    var saved = text ? JSON.parse(text) : [];
    var restored = [];
    for (var i = 0; i < saved.length; i++) {
        var field = fieldById(saved[i].fieldId) ||
            {isUserField: true, isInEditMode: false, canEdit: true, isValid: true, disableValue: 'Off'};
        for (var key in saved[i]) {
            field[key] = saved[i][key];
        }
        field.value = field.value == null ? '' : field.value;
        field.defaultValue = field.defaultValue == null ? '' : field.defaultValue;
        restored.push(field);
    }
    for (i = 0; i < fields.length; i++) {
        if (!fields[i].isUserField && restored.indexOf(fields[i]) < 0) {
            restored.push(fields[i]);
        }
    }
    fields = restored;
    drawFields();
    Android.reportStateRestored();
}

function getRadioGroups() {
    var groups = [];
    for (var i = 0; i < fields.length; i++) {
        if (fields[i].type === 'radio' && groups.indexOf(fields[i].name) < 0) {
            groups.push(fields[i].name);
        }
    }
    return JSON.stringify(groups);
}

function isPageLoaded() {
    return String(pageLoaded);
}

function zoomIn() {
    zoom = Math.min(MAX_ZOOM, zoom * 1.25);
    render();
}

function zoomOut() {
    zoom = Math.max(1, zoom / 1.25);
    render();
}

function pauseRender() {
    paused = true;
}

function resumeRender() {
    paused = false;
    if (renderPending) {
        render();
    }
}

// ---- start ----

function start() {
    pdfjsLib.GlobalWorkerOptions.workerSrc = 'lib/pdf.worker.min.js';
    pageNumber = parseInt(/[?&]page=(\d+)/.exec(location.search)[1], 10);
    document.getElementById('page').addEventListener('click', function (event) {
        Android.handleTap(Math.round(event.clientX), Math.round(event.clientY));
    });
    pdfjsLib.getDocument(Android.getPdfPath()).promise.then(function (doc) {
        return doc.getPage(pageNumber).then(function (page) {
            pdfPage = page;
            pageWidth = page.view[2] - page.view[0];
            pageHeight = page.view[3] - page.view[1];
            return readFields(doc, page);
        });
    }).then(function (list) {
        fields = list;
        render();
        pageLoaded = true;
        Android.reportDocumentLoaded(JSON.stringify(fields));
    }).catch(function (error) {
        Android.reportError(String(error && error.message || error));
    });
}

if (typeof window !== 'undefined') {
    window.addEventListener('load', start);
}
if (typeof module !== 'undefined') {
    module.exports = {readFields: readFields};
}
