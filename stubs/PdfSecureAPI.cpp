// Stand-in for PdfSecureAPI, the native library that com.obbetra.seca.Secure loads and that can't be
// had here. It does the document work for real on qpdf and OpenSSL. The licence stays in force: no
// key is valid, so every operation that adds or signs a signature returns false with code 4.
// Error codes of getErrorCode, set by each operation (0 when it succeeded):
// 1 source unreadable or not a PDF, 2 wrong password, 3 no open document, 4 licence not valid,
// 5 output can't be written, 6 bad argument.
#include <jni.h>
#include <openssl/pkcs7.h>
#include <openssl/x509.h>
#include <qpdf/Buffer.hh>
#include <qpdf/QPDFAcroFormDocumentHelper.hh>
#include <qpdf/QPDFExc.hh>
#include <qpdf/QPDFPageDocumentHelper.hh>
#include <qpdf/QPDFWriter.hh>
#include <fstream>
#include <map>
#include <optional>
#include <sstream>

#define SECURE(R, N, ...) extern "C" JNIEXPORT R JNICALL Java_com_obbetra_seca_Secure_##N(JNIEnv* e, jobject o, ##__VA_ARGS__)
#define SIGNATURE(R, N, ...) extern "C" JNIEXPORT R JNICALL Java_com_obbetra_seca_Signature_##N(JNIEnv* e, jobject o, ##__VA_ARGS__)

// The native state of a Secure: the document, the bytes it was opened from, the last saveInMemory.
struct Doc
	{
		std::shared_ptr<QPDF> pdf;
		std::string src;
		std::optional<std::string> out;
		int err = 0;
	};

// The native state of a Signature: its text, number and rectangle settings, and its fonts.
struct Sig
	{
		std::map<std::string, std::string> text;
		std::map<std::string, jvalue> value;
		std::vector<float> rect;
		std::string font[2];
	};

static jfieldID handle(JNIEnv* e, jobject o) { return e->GetFieldID(e->GetObjectClass(o), "_handle", "J"); }
template <class T> static T* get(JNIEnv* e, jobject o) { return reinterpret_cast<T*>(e->GetLongField(o, handle(e, o))); }

// The native state lives behind _handle; destroying it sets _handle to 0, so a second call does nothing.
template <class T> static jboolean create(JNIEnv* e, jobject o)
	{
		e->SetLongField(o, handle(e, o), reinterpret_cast<jlong>(new T));
		return true;
	}

template <class T> static void destroy(JNIEnv* e, jobject o)
	{
		delete get<T>(e, o);
		e->SetLongField(o, handle(e, o), 0);
	}

static std::string str(JNIEnv* e, jstring s)
	{
		if (!s) return "";
		const char* c = e->GetStringUTFChars(s, nullptr);
		std::string r(c);
		e->ReleaseStringUTFChars(s, c);
		return r;
	}

static std::string str(JNIEnv* e, jbyteArray a)
	{
		std::string r(a ? e->GetArrayLength(a) : 0, '\0');
		if (a) e->GetByteArrayRegion(a, 0, r.size(), reinterpret_cast<jbyte*>(r.data()));
		return r;
	}

static jbyteArray bytes(JNIEnv* e, std::string const& s)
	{
		jbyteArray a = e->NewByteArray(s.size());
		e->SetByteArrayRegion(a, 0, s.size(), reinterpret_cast<const jbyte*>(s.data()));
		return a;
	}

// The state of o when it holds an open document; otherwise null, with code 3.
static Doc* doc(JNIEnv* e, jobject o)
	{
		Doc* d = get<Doc>(e, o);
		d->err = d->pdf ? 0 : 3;
		return d->pdf ? d : nullptr;
	}

SECURE(void, initialize, jstring) {}
SECURE(jboolean, setLicenseKey, jstring) { return false; }
SECURE(jboolean, getLicenseIsValid) { return false; }
SECURE(jint, getErrorCode) { return get<Doc>(e, o)->err; }

SECURE(jboolean, createObject) { return create<Doc>(e, o); }
SECURE(void, destroyObject) { destroy<Doc>(e, o); }

// Replaces the document of o with the PDF in src, or with a new one-page document when src is null.
static jboolean load(JNIEnv* e, jobject o, const std::string* src, jstring password)
	{
		Doc* d = get<Doc>(e, o);
		d->pdf.reset();
		d->src = src ? *src : "";
		auto pdf = std::make_shared<QPDF>();
		pdf->setSuppressWarnings(true);
		try
			{
				if (src)
					pdf->processMemoryFile("source", d->src.data(), d->src.size(), password ? str(e, password).c_str() : nullptr);
				else
					{
						pdf->emptyPDF();
						pdf->addPage(pdf->makeIndirectObject(QPDFObjectHandle::parse("<< /Type /Page /MediaBox [0 0 612 792] /Resources << >> >>")), false);
					}
			}
		catch (std::exception& x)
			{
				auto q = dynamic_cast<QPDFExc*>(&x);
				d->src.clear();
				d->err = q && q->getErrorCode() == qpdf_e_password ? 2 : 1;
				return false;
			}
		d->pdf = pdf;
		d->err = 0;
		return true;
	}

SECURE(jboolean, open, jstring fileName, jstring password)
	{
		if (!fileName) return load(e, o, nullptr, password);
		std::ifstream f(str(e, fileName), std::ios::binary);
		std::string s((std::istreambuf_iterator<char>(f)), std::istreambuf_iterator<char>());
		return load(e, o, &s, password);
	}

SECURE(jboolean, openMem, jbyteArray content, jstring password)
	{
		std::string s = str(e, content);
		return load(e, o, content ? &s : nullptr, password);
	}

SECURE(jboolean, openStream, jobject stream, jstring password)
	{
		if (!stream) return load(e, o, nullptr, password);
		jmethodID read = e->GetMethodID(e->GetObjectClass(stream), "read", "(J[B)I");
		jbyteArray buffer = e->NewByteArray(65536);
		std::string s;
		for (jint n; (n = e->CallIntMethod(stream, read, (jlong) s.size(), buffer)) >= 0 && !e->ExceptionCheck();)
			{
				s.resize(s.size() + n);
				e->GetByteArrayRegion(buffer, 0, n, reinterpret_cast<jbyte*>(&s[s.size() - n]));
			}
		return !e->ExceptionCheck() && load(e, o, &s, password);
	}

SECURE(jboolean, close)
	{
		Doc* d = doc(e, o);
		if (!d) return false;
		d->pdf.reset();
		d->src.clear();
		return true;
	}

// Stamps each page of pdf near its bottom edge with its Bates number, from first on: style's run of
// '#' stands for the number padded with zeros, and without a style the stamp is the number alone.
static void stamp(QPDF& pdf, unsigned long long first, std::string const& style)
	{
		auto font = pdf.makeIndirectObject(QPDFObjectHandle::parse("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"));
		size_t at = style.find('#'), run = std::min(style.find_first_not_of('#', at), style.size()) - at;
		for (auto& page : QPDFPageDocumentHelper(pdf).getAllPages())
			{
				std::string number = std::to_string(first++), line = style.empty() ? number : style;
				if (at != std::string::npos) line.replace(at, run, std::string(run > number.size() ? run - number.size() : 0, '0') + number);
				auto resources = page.getAttribute("/Resources", true);
				if (!resources.getKey("/Font").isDictionary()) resources.replaceKey("/Font", QPDFObjectHandle::newDictionary());
				resources.getKey("/Font").replaceKey("/FBates", font);
				auto box = page.getMediaBox().getArrayAsRectangle();
				page.addPageContents(pdf.newStream("q\n"), true);
				page.addPageContents(pdf.newStream("\nQ BT /FBates 10 Tf " + std::to_string(box.llx + 36) + " " + std::to_string(box.lly + 20) +
					" Td " + QPDFObjectHandle::newString(line).unparse() + " Tj ET\n"), false);
			}
	}

// Writes the open document of o to out with the save options of Secure; null, with its code, on failure.
static Doc* save(JNIEnv* e, jobject o, std::string& out, jstring owner, jstring user, jint permissions, jint keySize, jstring batesInit, jstring batesStyle)
	{
		Doc* d = doc(e, o);
		if (!d) return nullptr;
		std::string init = str(e, batesInit);
		bool encrypt = owner || user;
		if ((encrypt && keySize != 40 && keySize != 128 && keySize != 256) ||
			(batesInit && (init.empty() || init.find_first_not_of("0123456789") != std::string::npos)))
			{
				d->err = 6;
				return nullptr;
			}
		try
			{
				std::shared_ptr<QPDF> pdf = d->pdf;
				std::shared_ptr<Buffer> copy;
				if (batesInit)
					{
						// The stamps go on a copy, so that the open document stays as it is.
						QPDFWriter w(*pdf);
						w.setOutputMemory();
						w.setPreserveEncryption(false);
						w.write();
						copy = w.getBufferSharedPointer();
						pdf = std::make_shared<QPDF>();
						pdf->processMemoryFile("copy", reinterpret_cast<char*>(copy->getBuffer()), copy->getSize());
						stamp(*pdf, std::stoull(init), str(e, batesStyle));
					}
				QPDFWriter w(*pdf);
				w.setOutputMemory();
				w.setPreserveEncryption(false);
				std::string u = str(e, user), ow = str(e, owner);
				auto print = permissions & 2048 ? qpdf_r3p_full : permissions & 4 ? qpdf_r3p_low : qpdf_r3p_none;
				bool modify = permissions & 8, extract = permissions & 16, annotate = permissions & 32, fill = permissions & 256,
					accessibility = permissions & 512, assemble = permissions & 1024;
				if (encrypt && keySize == 40)
					w.setR2EncryptionParametersInsecure(u.c_str(), ow.c_str(), print != qpdf_r3p_none, modify, extract, annotate);
				else if (encrypt && keySize == 128)
					w.setR4EncryptionParametersInsecure(u.c_str(), ow.c_str(), accessibility, extract, assemble, annotate, fill, modify, print, true, true);
				else if (encrypt)
					w.setR6EncryptionParameters(u.c_str(), ow.c_str(), accessibility, extract, assemble, annotate, fill, modify, print, true);
				w.write();
				auto b = w.getBufferSharedPointer();
				out.assign(reinterpret_cast<char*>(b->getBuffer()), b->getSize());
			}
		catch (std::exception&)
			{
				d->err = 5;
				return nullptr;
			}
		return d;
	}

SECURE(jboolean, saveAs, jstring fileName, jstring owner, jstring user, jint permissions, jint keySize, jstring batesInit, jstring batesStyle)
	{
		std::string out;
		Doc* d = save(e, o, out, owner, user, permissions, keySize, batesInit, batesStyle);
		if (!d) return false;
		std::ofstream f(str(e, fileName), std::ios::binary);
		f << out;
		f.close();
		if (!f) d->err = 5;
		return !d->err;
	}

SECURE(jboolean, saveInMemory, jstring owner, jstring user, jint permissions, jint keySize, jstring batesInit, jstring batesStyle)
	{
		std::string out;
		Doc* d = save(e, o, out, owner, user, permissions, keySize, batesInit, batesStyle);
		if (d) d->out = out;
		return d != nullptr;
	}

SECURE(jboolean, saveToStream, jobject stream, jstring owner, jstring user, jint permissions, jint keySize, jstring batesInit, jstring batesStyle)
	{
		std::string out;
		Doc* d = save(e, o, out, owner, user, permissions, keySize, batesInit, batesStyle);
		if (!d) return false;
		if (!e->CallBooleanMethod(stream, e->GetMethodID(e->GetObjectClass(stream), "write", "([B)Z"), bytes(e, out))) d->err = 5;
		return !d->err;
	}

SECURE(jbyteArray, getPdf)
	{
		Doc* d = get<Doc>(e, o);
		return d->out ? bytes(e, *d->out) : nullptr;
	}

// The document's info dictionary, made when it has none.
static QPDFObjectHandle info(Doc* d)
	{
		auto trailer = d->pdf->getTrailer();
		if (!trailer.getKey("/Info").isDictionary()) trailer.replaceKey("/Info", d->pdf->makeIndirectObject(QPDFObjectHandle::newDictionary()));
		return trailer.getKey("/Info");
	}

SECURE(void, setInfoEntry, jstring key, jstring value)
	{
		Doc* d = doc(e, o);
		if (!d) return;
		std::string k = str(e, key);
		if (k.empty() || k.find_first_of(" \t\r\n\f()<>[]{}/%") != std::string::npos)
			d->err = 6;
		else
			info(d).replaceKey("/" + k, QPDFObjectHandle::newUnicodeString(str(e, value)));
	}

SECURE(jstring, getInfoEntry, jstring key)
	{
		Doc* d = doc(e, o);
		if (!d) return nullptr;
		auto dictionary = d->pdf->getTrailer().getKey("/Info");
		auto value = dictionary.isDictionary() ? dictionary.getKey("/" + str(e, key)) : dictionary;
		return value.isString() ? e->NewStringUTF(value.getUTF8Value().c_str()) : nullptr;
	}

static std::string trim(std::string s)
	{
		s.erase(0, s.find_first_not_of(" \t\r\n"));
		return s.erase(s.find_last_not_of(" \t\r\n") + 1);
	}

SECURE(jboolean, addInfo, jstring infoList, jstring)
	{
		Doc* d = doc(e, o);
		if (!d) return false;
		std::vector<std::string> entries;
		std::istringstream list(str(e, infoList));
		for (std::string entry; std::getline(list, entry, ',');)
			{
				entries.push_back(trim(entry));
				if (entries.back().find('=') == std::string::npos)
					{
						d->err = 6;
						return false;
					}
			}
		for (auto& entry : entries)
			{
				size_t eq = entry.find('=');
				info(d).replaceKey("/" + entry.substr(0, eq), QPDFObjectHandle::newUnicodeString(entry.substr(eq + 1)));
			}
		return true;
	}

// The signature fields of the document's form, signed or not.
static std::vector<QPDFFormFieldObjectHelper> fields(QPDFAcroFormDocumentHelper& form)
	{
		std::vector<QPDFFormFieldObjectHelper> r;
		for (auto& field : form.getFormFields())
			if (field.getFieldType() == "/Sig") r.push_back(field);
		return r;
	}

SECURE(jint, getSignatureCount)
	{
		Doc* d = doc(e, o);
		if (!d) return 0;
		QPDFAcroFormDocumentHelper form(*d->pdf);
		return fields(form).size();
	}

// Whether the signed bytes of the source are no longer the whole file, or no longer match the digest
// of the PKCS#7 signature p7.
static bool modified(Doc* d, QPDFObjectHandle range, PKCS7* p7)
	{
		long long r[4];
		for (int i = 0; i < 4; i++) r[i] = range.getArrayItem(i).getIntValue();
		if (!p7 || r[2] + r[3] != (long long) d->src.size()) return true;
		std::string data = d->src.substr(r[0], r[1]) + d->src.substr(r[2], r[3]);
		BIO* in = BIO_new_mem_buf(data.data(), data.size());
		bool ok = PKCS7_verify(p7, nullptr, nullptr, in, nullptr, PKCS7_NOVERIFY | PKCS7_BINARY) == 1;
		BIO_free(in);
		return !ok;
	}

SECURE(jobject, getSignature, jint index)
	{
		Doc* d = doc(e, o);
		if (!d) return nullptr;
		QPDFAcroFormDocumentHelper form(*d->pdf);
		auto all = fields(form);
		if (index < 0 || index >= (jint) all.size())
			{
				d->err = 6;
				return nullptr;
			}
		jclass c = e->FindClass("com/obbetra/seca/Signature");
		jobject result = e->NewObject(c, e->GetMethodID(c, "<init>", "()V"));
		Sig* s = get<Sig>(e, result);
		auto field = all[index];
		s->text["FieldName"] = field.getFullyQualifiedName();
		auto widgets = form.getAnnotationsForField(field);
		if (!widgets.empty())
			{
				auto r = widgets[0].getRect();
				s->rect = {(float) r.llx, (float) r.lly, (float) r.urx, (float) r.ury};
				int n = 0;
				for (auto& page : QPDFPageDocumentHelper(*d->pdf).getAllPages())
					{
						n++;
						for (auto& widget : form.getWidgetAnnotationsForPage(page))
							if (widget.getObjectHandle().getObjGen() == widgets[0].getObjectHandle().getObjGen()) s->value["PageNo"].i = n;
					}
			}
		auto v = field.getValue();
		s->value["HasSignature"].z = v.isDictionary();
		if (!v.isDictionary()) return result;
		static const char* keys[][2] = {{"/Name", "Name"}, {"/M", "Date"}, {"/Reason", "Reason"}, {"/Location", "Location"}};
		for (auto& k : keys)
			if (v.getKey(k[0]).isString()) s->text[k[1]] = v.getKey(k[0]).getUTF8Value();
		std::string contents = v.getKey("/Contents").isString() ? v.getKey("/Contents").getStringValue() : "";
		const unsigned char* p = reinterpret_cast<const unsigned char*>(contents.data());
		PKCS7* p7 = d2i_PKCS7(nullptr, &p, contents.size());
		STACK_OF(X509)* signers = p7 ? PKCS7_get0_signers(p7, nullptr, 0) : nullptr;
		if (signers && sk_X509_num(signers) > 0)
			{
				char issuer[1024];
				s->text["Issuer"] = X509_NAME_oneline(X509_get_issuer_name(sk_X509_value(signers, 0)), issuer, sizeof issuer);
			}
		sk_X509_free(signers);
		s->value["DocumentHasBeenModified"].z = modified(d, v.getKey("/ByteRange"), p7);
		PKCS7_free(p7);
		return result;
	}

// The licence: no key is valid, so each signature operation is refused with code 4.
static jboolean refuse(JNIEnv* e, jobject o)
	{
		get<Doc>(e, o)->err = 4;
		return false;
	}

SECURE(jboolean, addSignature, jobject) { return refuse(e, o); }
SECURE(jboolean, addDocMDPSignature, jobject, jint) { return refuse(e, o); }
SECURE(jboolean, addSignatureField, jobject) { return refuse(e, o); }
SECURE(jboolean, signSignatureField, jobject) { return refuse(e, o); }
SECURE(jboolean, addPreparedSignature, jobject) { return refuse(e, o); }
SECURE(jboolean, signPreparedSignature, jobject) { return refuse(e, o); }

// The end of each revision in the source: the end of each %%EOF line.
static std::vector<size_t> revisions(Doc* d)
	{
		std::vector<size_t> r;
		for (size_t at = 0; (at = d->src.find("%%EOF", at)) != std::string::npos; r.push_back(at))
			{
				at += 5;
				if (at < d->src.size() && d->src[at] == '\r') at++;
				if (at < d->src.size() && d->src[at] == '\n') at++;
			}
		return r;
	}

SECURE(jint, getRevisionCount)
	{
		Doc* d = doc(e, o);
		return d ? revisions(d).size() : 0;
	}

SECURE(jbyteArray, getRevision, jint revision)
	{
		Doc* d = doc(e, o);
		if (!d) return nullptr;
		auto ends = revisions(d);
		if (revision >= 0 && revision < (jint) ends.size()) return bytes(e, d->src.substr(0, ends[revision]));
		d->err = 6;
		return nullptr;
	}

SIGNATURE(jboolean, createObject) { return create<Sig>(e, o); }
SIGNATURE(void, destroyObject) { destroy<Sig>(e, o); }

// Each setting is stored natively under its name; a getter gives 0, false or null until it is set.
#define GET(T, F, N) SIGNATURE(T, get##N) { return get<Sig>(e, o)->value[#N].F; }
#define VALUE(T, F, N) GET(T, F, N) SIGNATURE(void, set##N, T x) { get<Sig>(e, o)->value[#N].F = x; }
#define TEXT(N) \
	SIGNATURE(jstring, get##N) { auto& t = get<Sig>(e, o)->text; return t.count(#N) ? e->NewStringUTF(t[#N].c_str()) : nullptr; } \
	SIGNATURE(void, set##N, jstring x) { auto& t = get<Sig>(e, o)->text; if (x) t[#N] = str(e, x); else t.erase(#N); }

GET(jboolean, z, DocumentHasBeenModified)
GET(jboolean, z, HasSignature)
VALUE(jint, i, PageNo)
VALUE(jfloat, f, FontSize1)
VALUE(jfloat, f, FontSize2)
VALUE(jfloat, f, LineWidth)
VALUE(jint, i, StrokeColor)
VALUE(jint, i, FillColor)
VALUE(jboolean, z, EmbedRevocationInfo)
VALUE(jint, i, StoreLocation)
VALUE(jlong, j, UserData)
TEXT(Date)
TEXT(FieldName)
TEXT(ImageFileName)
TEXT(Name)
TEXT(Issuer)
TEXT(Provider)
TEXT(Store)
TEXT(TimeStampURL)
TEXT(TimeStampCredentials)
TEXT(Reason)
TEXT(Location)
TEXT(FontName1)
TEXT(FontName2)
TEXT(Text1)
TEXT(Text2)

SIGNATURE(jfloatArray, getRect)
	{
		auto& r = get<Sig>(e, o)->rect;
		if (r.empty()) return nullptr;
		jfloatArray a = e->NewFloatArray(r.size());
		e->SetFloatArrayRegion(a, 0, r.size(), r.data());
		return a;
	}

SIGNATURE(void, setRect, jfloatArray a)
	{
		auto& r = get<Sig>(e, o)->rect;
		r.resize(a ? e->GetArrayLength(a) : 0);
		if (a) e->GetFloatArrayRegion(a, 0, r.size(), r.data());
	}

SIGNATURE(void, setFont1, jbyteArray buffer) { get<Sig>(e, o)->font[0] = str(e, buffer); }
SIGNATURE(void, setFont2, jbyteArray buffer) { get<Sig>(e, o)->font[1] = str(e, buffer); }
